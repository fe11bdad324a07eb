package app.control;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one unit that belong to its device rather than to the network: the values read
 * from the device (cache), its energy counters and the device objects in entry. One registry per
 * unit key is kept in cache() and stored as JSON in {@code <dataDir>/units/<key>.plist}: the
 * cached values plus "energy" with the energy counters. getInstance() is the root whose clear
 * forgets every unit registry.
 */
public class Registry {
    private static final Map<String, Object> REGISTRIES = Collections.synchronizedMap(new HashMap<>());
    private static final Registry INSTANCE = new Registry(null, null, null, null);

    public final String key;
    public final Casa casa;
    public Unit unit;
    public final RegistryEntry entry;
    public final Map<String, Object> cache = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Energy readings are stored only while this is set.
     */
    public boolean enabled = true;
    /**
     * Set when the values changed since they were stored.
     */
    public boolean dirty;
    /**
     * Set when the change must also reach the network (and through it the cloud).
     */
    public boolean needsSync;

    public Registry(String key, Unit unit, JSONObject details, Casa casa) {
        this.key = key;
        this.unit = unit;
        this.casa = casa;
        this.entry = new RegistryEntry(this);
        if (details != null) {
            Iterator<String> keys = details.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                if ("energy".equals(name)) {
                    EnergyControl energy = new EnergyControl("energy");
                    energy.fromJson(details.optJSONObject(name));
                    energy.registry = this;
                    entry.energy = energy;
                } else {
                    cache.put(name, details.opt(name));
                }
            }
        }
    }

    public static Registry getInstance() {
        return INSTANCE;
    }

    /**
     * The unit registries by key.
     */
    public static Map<String, Object> cache() {
        return REGISTRIES;
    }

    /**
     * The key of a unit's registry: its device address, or without one the network uuid and the
     * device id.
     */
    public static String keyFor(Unit unit) {
        String raw;
        if (unit.address != null) {
            raw = "unit_" + unit.address.toHex();
        } else {
            raw = "unit_" + (unit.controller != null ? unit.controller.uuid : null) + "_" + unit.deviceId;
        }
        return normalizeKey(raw);
    }

    /**
     * Lower case, with every character other than a-z, 0-9, '_' and '-' replaced by '_', so the
     * key is also a file name.
     */
    public static String normalizeKey(String key) {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(key.length());
        for (char c : key.toLowerCase(Locale.US).toCharArray()) {
            boolean keep = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-';
            sb.append(keep ? c : '_');
        }
        return sb.toString();
    }

    /**
     * The stored JSON text of the registry with the key, null when there is none.
     */
    public static String readCached(String key, Casa casa) {
        File file = fileFor(key, casa);
        if (file == null || !file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return new String(UiUtils.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log2.error("Registry.readCached " + file + " " + e, e);
            return null;
        }
    }

    private static File fileFor(String key, Casa casa) {
        if (key == null || casa == null || casa.domain == null) {
            return null;
        }
        return new File(new File(casa.domain.getDataDir(), "units"), normalizeKey(key) + ".plist");
    }

    /**
     * Stores the values and energy counters when they changed, and with needsSync marks the
     * unit's configuration changed so the network saves and syncs it. A read-only domain stores
     * nothing.
     */
    public void commit() {
        if (dirty || entry.energy != null) {
            File file = fileFor(key, casa);
            if (file != null && !casa.domain.readOnly) {
                UiUtils.writeJson(file, toJson());
            }
            dirty = false;
        }
        if (needsSync) {
            needsSync = false;
            if (unit != null) {
                unit.notifyChanged(true, false);
            }
        }
    }

    /**
     * With store the values count as changed and are stored; with notify the unit's listeners
     * hear that the unit changed.
     */
    public void refresh(boolean store, boolean notify) {
        if (store) {
            dirty = true;
            commit();
        }
        Unit u = unit;
        if (notify && u != null && u.controller != null) {
            u.controller.dispatch(7, u);
        }
    }

    /**
     * On the root: forgets every unit registry. On a unit registry: drops its values.
     */
    public void clear() {
        if (this == INSTANCE) {
            REGISTRIES.clear();
        }
        cache.clear();
        dirty = true;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            synchronized (cache) {
                for (Map.Entry<String, Object> e : cache.entrySet()) {
                    object.put(e.getKey(), e.getValue());
                }
            }
            if (entry.energy != null) {
                object.put("energy", entry.energy.toJson());
            }
        } catch (JSONException e) {
            Log2.error(this + " toJson " + e, e);
        }
        return object;
    }

    /**
     * The key and the stored JSON, for the log.
     */
    public String describe() {
        return key + " " + toJson();
    }

    @Override
    public String toString() {
        return "Registry(" + key + ")";
    }
}
