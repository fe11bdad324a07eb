package app.control;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values measured on a device, with the time they were read: stored under getTimestampKey (ms)
 * and getTimeKey (as text). Subclasses read their value keys in readJson.
 */
public class MeasuredValues extends Control {

    public MeasuredValues(String name) {
        super(name);
    }

    /**
     * The key of the read time as text: "energy_time" for "energy".
     */
    public String getTimeKey() {
        return name + "_time";
    }

    /**
     * The key of the read time in ms: "energy_ts" for "energy".
     */
    public String getTimestampKey() {
        return name + "_ts";
    }

    public void putValue(double value, String key) {
        setDouble(value, key);
    }

    /**
     * Reads the read time; subclasses add their values.
     */
    public void readJson(JSONObject json) {
        if (json != null) {
            this.updatedAt = json.optLong(getTimestampKey(), this.updatedAt);
        }
    }

    @Override
    public void fromJson(JSONObject json) {
        synchronized (values) {
            values.clear();
        }
        if (json != null) {
            readJson(json);
        }
        markChanged(false);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put(getTimestampKey(), updatedAt);
            json.put(getTimeKey(), TimeFormat.format(updatedAt));
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }
}
