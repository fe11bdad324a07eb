package app.control;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of a unit's daylight sensor, stored as "daylightSensor" in the unit's config. A new
 * config has the same defaults Unit.importConfig uses for missing keys.
 */
public class DaylightSensorConfig {
    public float sensitivity = 5.0f;
    public float tolerance = 5.0f;
    public int calibration;

    /**
     * Writes the keys Unit.importConfig reads.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sensitivity", this.sensitivity);
            json.put("tolerance", this.tolerance);
            json.put("calibration", this.calibration);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "DaylightSensorConfig(sensitivity=" + this.sensitivity + ", tolerance=" + this.tolerance
                + ", calibration=" + this.calibration + ")";
    }
}
