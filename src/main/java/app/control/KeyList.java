package app.control;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access keys of an extended-firmware network: per key its id, whether it opens the network
 * or its site, the role it gives, a name, an optional password and the key bytes. Pages edit a
 * copy (copy) and then commit it into the network's key store or revert it. A list handed to the
 * cloud sync waits as the network's keyStorePending until commit. Stored as {"keys": [{"id",
 * "type", "role", "name", "password", "key" (hex)}]}.
 */
public class KeyList {
    public enum KeyType {
        KeyTypeNetwork,
        KeyTypeSite
    }

    public static class KeyEntry {
        public int id;
        public KeyType type;
        public AccessRole role;
        public String name;
        public String password;
        public byte[] key;

        public KeyEntry copy() {
            KeyEntry entry = new KeyEntry();
            entry.id = id;
            entry.type = type;
            entry.role = role;
            entry.name = name;
            entry.password = password;
            entry.key = key != null ? key.clone() : null;
            return entry;
        }

        @Override
        public String toString() {
            return "KeyEntry(" + id + ", " + type + ", " + role + ", " + name + ")";
        }
    }

    public final Network2 network;
    public final List<KeyEntry> entries = new ArrayList<>();
    /**
     * Set by every change since the list was made, committed or reverted.
     */
    public boolean modified;
    /**
     * Cleared by cancel; a list no longer active is not committed.
     */
    public boolean active = true;
    /**
     * Hears true when commit has put the list into the network's key store.
     */
    public BooleanCallback commitCallback;
    public int commitCount;
    /**
     * The list this one was copied from, which revert reads again.
     */
    public KeyList source;

    public KeyList(Network2 network) {
        this.network = network;
    }

    /**
     * A list with copies of the entries, for editing.
     */
    public KeyList copy() {
        KeyList list = new KeyList(network);
        list.source = this;
        synchronized (entries) {
            for (KeyEntry entry : entries) {
                list.entries.add(entry.copy());
            }
        }
        return list;
    }

    public List<KeyEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    /**
     * The entry with the id, null when there is none.
     */
    public KeyEntry findKey(int id) {
        synchronized (entries) {
            for (KeyEntry entry : entries) {
                if (entry.id == id) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The first entry of the type with exactly the role, null when there is none.
     */
    public KeyEntry find(KeyType type, AccessRole role) {
        synchronized (entries) {
            for (KeyEntry entry : entries) {
                if (entry.type == type && entry.role == role) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The network key with the admin role.
     */
    public KeyEntry getAdminKey() {
        return find(KeyType.KeyTypeNetwork, AccessRole.RoleAdmin);
    }

    /**
     * Adds a key of the type and role with new random key bytes and no password.
     */
    public void put(KeyType type, AccessRole role, String name) {
        KeyEntry entry = new KeyEntry();
        entry.type = type;
        entry.role = role;
        entry.name = name;
        entry.key = UiUtils.randomBytes(16);
        synchronized (entries) {
            entry.id = nextId();
            entries.add(entry);
        }
        modified = true;
    }

    /**
     * Stores a network key: into entry when it is one of this list's entries, otherwise as a new
     * entry. The key bytes are replaced every time.
     */
    public void save(byte[] key, String password, AccessRole role, String name, KeyEntry entry) {
        synchronized (entries) {
            KeyEntry target = entry != null && entries.contains(entry) ? entry : null;
            if (target == null) {
                target = new KeyEntry();
                target.type = KeyType.KeyTypeNetwork;
                target.id = nextId();
                entries.add(target);
            }
            target.key = key;
            target.password = password;
            target.role = role;
            target.name = name;
        }
        modified = true;
    }

    /**
     * Adds the network keys the type needs and that are missing: an admin key for every type, and
     * a user key for the shared types (closed, protected and open).
     */
    public void applyNetworkType(NetworkType type) {
        if (find(KeyType.KeyTypeNetwork, AccessRole.RoleAdmin) == null) {
            put(KeyType.KeyTypeNetwork, AccessRole.RoleAdmin, "admin");
        }
        boolean shared = type == NetworkType.NetworkTypeClosed || type == NetworkType.NetworkTypeProtected
                || type == NetworkType.NetworkTypeOpen;
        if (shared && find(KeyType.KeyTypeNetwork, AccessRole.RoleUser) == null) {
            put(KeyType.KeyTypeNetwork, AccessRole.RoleUser, "user");
        }
    }

    /**
     * Puts copies of the entries into the network's key store, ends a pending state, marks the
     * network changed and tells commitCallback. A list that is not active is not committed.
     */
    public void commit() {
        if (!active) {
            return;
        }
        KeyList store = network.getKeyStore();
        if (store != this) {
            List<KeyEntry> copies = new ArrayList<>();
            for (KeyEntry entry : getEntries()) {
                copies.add(entry.copy());
            }
            synchronized (store.entries) {
                store.entries.clear();
                store.entries.addAll(copies);
            }
            store.modified = false;
        }
        if (network.keyStorePending == this) {
            network.keyStorePending = null;
        }
        modified = false;
        Log2.debug(this + " commit");
        network.notifyChanged();
        BooleanCallback callback = commitCallback;
        commitCallback = null;
        if (callback != null) {
            callback.onResult(true);
        }
    }

    /**
     * Takes the entries of the list this one was copied from again.
     */
    public void revert() {
        if (source != null) {
            List<KeyEntry> copies = new ArrayList<>();
            for (KeyEntry entry : source.getEntries()) {
                copies.add(entry.copy());
            }
            synchronized (entries) {
                entries.clear();
                entries.addAll(copies);
            }
        }
        modified = false;
    }

    /**
     * Ends the list without a pending phase, when no unit of the network has to hear of it: the
     * entries go into the network's key store at once (commit) and the list is no longer active.
     */
    public void cancel() {
        commit();
        active = false;
    }

    /**
     * Removes every entry; the list then counts as unchanged.
     */
    public void clear() {
        synchronized (entries) {
            entries.clear();
        }
        modified = false;
    }

    public void load(JSONObject object) {
        synchronized (entries) {
            entries.clear();
            JSONArray array = object != null ? object.optJSONArray("keys") : null;
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    KeyEntry entry = new KeyEntry();
                    entry.id = item.optInt("id");
                    int type = item.optInt("type");
                    entry.type = type >= 0 && type < KeyType.values().length ? KeyType.values()[type] : KeyType.KeyTypeNetwork;
                    entry.role = AccessRole.fromOrdinal(item.optInt("role"));
                    entry.name = item.optString("name", null);
                    entry.password = item.optString("password", null);
                    entry.key = UiUtils.fromHex(item.optString("key", null));
                    entries.add(entry);
                }
            }
        }
        modified = false;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (KeyEntry entry : getEntries()) {
                JSONObject item = new JSONObject();
                item.put("id", entry.id);
                item.put("type", entry.type != null ? entry.type.ordinal() : 0);
                item.put("role", entry.role != null ? entry.role.ordinal() : 0);
                item.put("name", entry.name);
                item.put("password", entry.password);
                if (entry.key != null) {
                    item.put("key", UiUtils.toHex(entry.key));
                }
                array.put(item);
            }
            object.put("keys", array);
        } catch (JSONException e) {
            Log2.error(this + " toJson " + e, e);
        }
        return object;
    }

    /**
     * One above the highest id in use; callers hold the entries lock.
     */
    private int nextId() {
        int max = 0;
        for (KeyEntry entry : entries) {
            if (entry.id > max) {
                max = entry.id;
            }
        }
        return max + 1;
    }

    @Override
    public String toString() {
        return "KeyList(" + (network != null ? network.name : null) + ", " + entries.size() + " keys"
                + (modified ? ", modified" : "") + ")";
    }
}
