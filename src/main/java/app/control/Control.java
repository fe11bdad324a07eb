package app.control;

import app.util.Log2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named block of device data kept in a unit's registry entry (DALI gateway settings, energy
 * counters): values by key, the time of the last update, and whether a change still has to be
 * sent. Stored as an object of its values plus "updatedAt".
 */
public class Control {
    public final String name;
    public final Map<String, Object> values = new LinkedHashMap<>();
    public long updatedAt;
    /** A change by the user that has not been sent yet. */
    public boolean needsSync;
    /** The registry that stores this control; commit saves through it. */
    public Registry registry;

    public Control(String name) {
        this.name = name;
    }

    /**
     * userChange true marks a change still to be sent; false (after loading or sending) clears
     * the mark.
     */
    public void markChanged(boolean userChange) {
        this.needsSync = userChange;
    }

    /**
     * Stamps the change and saves it in the registry; sync marks it to be sent.
     */
    public void commit(boolean sync) {
        markChanged(sync);
        this.updatedAt = System.currentTimeMillis();
        if (registry != null) {
            registry.commit();
        }
    }

    public void setDouble(double value, String key) {
        synchronized (values) {
            values.put(key, value);
        }
    }

    /**
     * The number stored under key, 0 when there is none.
     */
    public double getDouble(String key) {
        Object value;
        synchronized (values) {
            value = values.get(key);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Replaces the values by those in json; null clears them. Loading is not a change to send.
     */
    public void fromJson(JSONObject json) {
        synchronized (values) {
            values.clear();
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!"updatedAt".equals(key)) {
                        values.put(key, json.opt(key));
                    }
                }
            }
        }
        this.updatedAt = json != null ? json.optLong("updatedAt") : 0;
        markChanged(false);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            synchronized (values) {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            json.put("updatedAt", updatedAt);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
