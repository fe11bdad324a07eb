package app.control;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values kept for the DALI side of a unit: the bus behind a DALI unit and each device on it.
 * Values are held by key in attributes (byte arrays as hex text, so they store as JSON), with a
 * mark for an unsaved change, a busy and an offline flag. The registry is the unit's registry;
 * the bus is online while that unit is.
 */
public class BaseBus {
    public final String name;
    public final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The registry of the unit this belongs to. */
    public Registry registry;
    /** Set while a read or write is running. */
    public boolean busy;
    /** Set when no answer came at the last try. */
    public boolean offline;
    /** Set when values changed since they were exported; setMode(false) clears it. */
    public boolean changed;

    public BaseBus(String name) {
        this.name = name;
    }

    /**
     * true marks a change to be stored, false marks the values as stored.
     */
    public void setMode(boolean changed) {
        this.changed = changed;
    }

    /**
     * Stores value under key (null removes it; byte arrays as hex text).
     *
     * @return true when the stored value changed
     */
    public boolean setField(Object value, String key) {
        if (key == null) {
            return false;
        }
        Object stored = value instanceof byte[] ? UiUtils.toHex((byte[]) value) : value;
        synchronized (attributes) {
            Object old = attributes.get(key);
            if (Objects.equals(old, stored)) {
                return false;
            }
            if (stored == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, stored);
            }
        }
        return true;
    }

    /** Stores value under key and marks the change. */
    public void put(Object value, String key) {
        if (setField(value, key)) {
            setMode(true);
        }
    }

    public void putLong(long value, String key) {
        put(value, key);
    }

    public void setString(String value, String key) {
        put(value, key);
    }

    public void setProperty(Object value, String key) {
        put(value, key);
    }

    /** Stores value under key without marking a change (read back or imported values). */
    public void putProperty(Object value, String key) {
        setField(value, key);
    }

    public boolean hasProperty(String key) {
        return key != null && attributes.containsKey(key);
    }

    public Object getValue(String key) {
        return key != null ? attributes.get(key) : null;
    }

    public Object readValue(String key) {
        return getValue(key);
    }

    /** The value as text, null when there is none. */
    public String getString(String key) {
        Object value = getValue(key);
        return value != null ? String.valueOf(value) : null;
    }

    /** The value as a number, 0 when there is none or it is no number. */
    public double getDouble(String key) {
        Object value = getValue(key);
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

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    /** Online while the unit of the registry is online and the last try got an answer. */
    public boolean isOnline() {
        Unit unit = registry != null ? registry.unit : null;
        return unit != null && unit.online && !offline;
    }

    /**
     * Puts the values into obj, a new object when obj is null.
     */
    public JSONObject exportConfig(JSONObject obj) {
        JSONObject json = obj != null ? obj : new JSONObject();
        List<Map.Entry<String, Object>> entries;
        synchronized (attributes) {
            entries = new ArrayList<>(attributes.entrySet());
        }
        for (Map.Entry<String, Object> entry : entries) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log2.error(this + ": export " + entry.getKey() + ": " + e, e);
            }
        }
        return json;
    }

    /**
     * Drops the values before an import; the subclass reads the keys it knows. An import is no
     * change to store.
     */
    public void importConfig(JSONObject obj) {
        attributes.clear();
        changed = false;
    }

    public void shutdown() {
        busy = false;
    }

    @Override
    public String toString() {
        return name;
    }
}
