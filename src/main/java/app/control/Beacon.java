package app.control;

import app.util.Log2;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon settings of a unit or of a network: whether the beacon is on and the scene it triggers.
 * Stored as "beacon" with the keys "enabled" and "scene"; the scene is resolved from sceneId once
 * the scenes are loaded.
 */
public class Beacon {
    public boolean enabled;
    public int sceneId;
    public Scene scene;

    /**
     * @return the settings in json, or null when json is null
     */
    public static Beacon fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Beacon beacon = new Beacon();
        beacon.enabled = json.optBoolean("enabled");
        beacon.sceneId = json.optInt("scene");
        return beacon;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("enabled", this.enabled);
            json.put("scene", this.sceneId);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return this.enabled == other.enabled && this.sceneId == other.sceneId
                && Objects.equals(this.scene, other.scene);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.enabled, this.sceneId);
    }

    @Override
    public String toString() {
        return "Beacon(enabled=" + this.enabled + ", scene=" + this.sceneId + ")";
    }
}
