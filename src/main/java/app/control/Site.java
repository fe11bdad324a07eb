package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site: a group of networks shared through the cloud under one id, with its name, address and
 * settings. Its scenes and events are the group scenes (groupId above 0) and site events (siteId
 * above 0) that each of its networks holds a copy of. The user's role comes from the invitation
 * for the site. Stored as {"id", "name", "address", "revision", "settings", "networks": [network
 * ids]}.
 */
public class Site implements ItemIcon {
    public final Domain domain;
    public String siteId;
    public String name;
    public String address;
    public int revision;
    public JSONObject settings;
    public final List<Network2> networks;
    /**
     * The network ids as read, kept for networks not resolved yet.
     */
    public final List<String> networkIds;
    public int loadedCount;
    public int failedCount;
    public int retainCount;

    public Site(Domain domain) {
        this.domain = domain;
        this.revision = 1;
        this.networks = new ArrayList<>();
        this.networkIds = new ArrayList<>();
    }

    /**
     * The role of the user's invitation for this site, RoleDenied without one or without a login.
     */
    public AccessRole getAccessRole() {
        Profile profile = domain != null ? domain.profile : null;
        if (profile != null) {
            for (Invitation invitation : profile.invitations) {
                Site s = invitation.site;
                if (s == this || s != null && siteId != null && siteId.equals(s.siteId)) {
                    return invitation.role != null ? invitation.role : AccessRole.RoleDenied;
                }
            }
        }
        return AccessRole.RoleDenied;
    }

    public List<Scene> getScenes() {
        return getScenes(true);
    }

    @Override
    public Bitmap getIcon() {
        Casa casa = this.domain.casa;
        return BitmapFactory.decodeResource(casa.getResources(), R.drawable.icon_sites);
    }

    /**
     * The site's scenes: the group scenes of its networks, one per group id, hidden ones only
     * with includeHidden.
     */
    public List<Scene> getScenes(boolean includeHidden) {
        ArrayList<Scene> scenes = new ArrayList<>();
        ArrayList<Integer> groups = new ArrayList<>();
        for (Network2 network : getNetworks()) {
            for (Scene scene : network.getSortedScenesForSite()) {
                if (groups.contains(scene.groupId) || (scene.hidden && !includeHidden)) {
                    continue;
                }
                groups.add(scene.groupId);
                scenes.add(scene);
            }
        }
        return scenes;
    }

    /**
     * The site's events: the site events of its networks, one per siteId.
     */
    public List<Event> getEvents() {
        ArrayList<Event> events = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        for (Network2 network : getNetworks()) {
            for (Event event : network.getSiteEvents()) {
                if (!ids.contains(event.siteId)) {
                    ids.add(event.siteId);
                    events.add(event);
                }
            }
        }
        return events;
    }

    public final List<Network2> getNetworks() {
        synchronized (networks) {
            return new ArrayList<>(networks);
        }
    }

    /**
     * Counts the networks that are loaded and those that failed (login failed or not found).
     */
    public void updateState() {
        int loaded = 0;
        int failed = 0;
        for (Network2 network : getNetworks()) {
            if (network.isLoaded()) {
                loaded++;
            } else if (network.status == NetworkStatus.NetworkStatusLoginFailed || network.status == NetworkStatus.NetworkStatusNotFound) {
                failed++;
            }
        }
        loadedCount = loaded;
        failedCount = failed;
    }

    /**
     * The first retain activates the site's networks.
     */
    public void retain() {
        if (retainCount++ == 0) {
            for (Network2 network : getNetworks()) {
                network.activate();
            }
        }
    }

    /**
     * The last release deactivates the site's networks, except the domain's current network.
     */
    public void release() {
        if (retainCount <= 0) {
            return;
        }
        if (--retainCount == 0) {
            for (Network2 network : getNetworks()) {
                if (domain == null || network != domain.currentNetwork) {
                    network.deactivate();
                }
            }
        }
    }

    /**
     * Sites are saved with the domain.
     */
    public void save() {
        if (domain != null) {
            domain.save();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", siteId);
            json.put("name", name);
            json.put("address", address);
            json.put("revision", revision);
            if (settings != null) {
                json.put("settings", settings);
            }
            JSONArray array = new JSONArray();
            ArrayList<String> ids = new ArrayList<>(networkIds);
            for (Network2 network : getNetworks()) {
                if (network.networkId != null && !ids.contains(network.networkId)) {
                    ids.add(network.networkId);
                }
            }
            for (String id : ids) {
                array.put(id);
            }
            json.put("networks", array);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * Reads what toJson writes; a network may also be given as an object with "id". With resolve,
     * the networks are looked up among the domain's networks by cloud id; ids without a network
     * stay in networkIds only.
     */
    public static Site fromJson(JSONObject json, Domain domain, boolean resolve) {
        Site site = new Site(domain);
        if (json == null) {
            return site;
        }
        site.siteId = json.optString("id", null);
        site.name = json.optString("name", null);
        site.address = json.optString("address", null);
        site.revision = json.optInt("revision", 1);
        site.settings = json.optJSONObject("settings");
        JSONArray array = json.optJSONArray("networks");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object item = array.opt(i);
                String id = item instanceof JSONObject ? ((JSONObject) item).optString("id", null)
                        : item instanceof String ? (String) item : null;
                if (id == null || site.networkIds.contains(id)) {
                    continue;
                }
                site.networkIds.add(id);
                if (resolve && domain != null) {
                    for (Network2 network : domain.getNetworks()) {
                        if (id.equals(network.networkId)) {
                            site.networks.add(network);
                            break;
                        }
                    }
                }
            }
        }
        return site;
    }

    /**
     * Equal sites have the same id, name, address, revision, settings and networks.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Site)) {
            return false;
        }
        Site other = (Site) o;
        return Objects.equals(siteId, other.siteId) && Objects.equals(name, other.name)
                && Objects.equals(address, other.address) && revision == other.revision
                && Objects.equals(String.valueOf(settings), String.valueOf(other.settings))
                && getNetworks().equals(other.getNetworks());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(siteId);
    }

    @Override
    public String toString() {
        return "Site(id=" + siteId + ", name=" + name + ", networks=" + networks.size() + ")";
    }
}
