package app.control;

import app.util.ByteReader;
import app.util.Log2;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One control of a fixture definition (dimmer, colour temperature, sensor, button ...): where
 * its value lies in the unit's state and how that value maps to a level. The value is an
 * unsigned little-endian number of size bytes at offset in the state.
 *
 * A control is read from the fixture definition, either as JSON ("id", "index", "offset",
 * "size", "typeIndex", "settings", "name") or from the binary definition, whose common header is
 * five bytes: id, offset, size, type index and settings. Subclasses read what follows.
 */
public abstract class Fixture {
    public FixtureInfo info;
    public int id;
    public int index;
    public int offset;
    public int size = 1;
    public int typeIndex;
    public int settings;
    public String name;

    public Fixture(ByteReader input) {
        try {
            this.id = input.readByte() & 0xff;
            this.index = this.id;
            this.offset = input.readByte() & 0xff;
            this.size = input.readByte() & 0xff;
            this.typeIndex = input.readByte() & 0xff;
            this.settings = input.readByte() & 0xff;
        } catch (IOException e) {
            Log2.error(this + " read " + e, e);
        }
    }

    public Fixture(JSONObject json) {
        this.id = json.optInt("id");
        this.index = json.optInt("index", this.id);
        this.offset = json.optInt("offset");
        this.size = json.optInt("size", 1);
        this.typeIndex = json.optInt("typeIndex");
        this.settings = json.optInt("settings");
        this.name = json.optString("name", null);
    }

    /**
     * Writes the keys the JSON constructor reads, plus "type", the type name.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getTypeName());
            json.put("id", this.id);
            json.put("index", this.index);
            json.put("offset", this.offset);
            json.put("size", this.size);
            json.put("typeIndex", this.typeIndex);
            json.put("settings", this.settings);
            if (this.name != null) {
                json.put("name", this.name);
            }
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeUnknown;
    }

    /**
     * The control type without its prefix, in lower case, for example "dimmer".
     */
    public String getTypeName() {
        return getControlType().name().substring("FixtureControlType".length()).toLowerCase(Locale.US);
    }

    public String getShortName() {
        return this.name != null ? this.name : getTypeName();
    }

    public String getLongName() {
        return this.name != null ? this.name : getTypeName();
    }

    public String getLabel() {
        return getShortName();
    }

    public String getTitle() {
        return getLongName();
    }

    public boolean isReadonly() {
        return false;
    }

    /**
     * The key under which a unit keeps this control's sensor value.
     */
    public int getKey() {
        return this.id;
    }

    public int getTypeIndex() {
        return this.typeIndex;
    }

    /**
     * True for controls whose type index selects from the alternate dimmer types.
     */
    public boolean usesAlternateTypes() {
        return false;
    }

    public FixtureInfo getFixtureInfo() {
        return this.info;
    }

    /**
     * The largest value the control's bytes hold, for example 255 for one byte.
     */
    public int getMaxValue() {
        return this.size >= 4 ? Integer.MAX_VALUE : (1 << (8 * this.size)) - 1;
    }

    /**
     * @return the control's value in state, 0 for a null state or bytes past its end
     */
    public long getValue(ValueRef state) {
        if (state == null) {
            return 0;
        }
        long value = 0;
        for (int i = this.size - 1; i >= 0; i--) {
            value = value << 8 | state.get(this.offset + i);
        }
        return value;
    }

    /**
     * Stores value, kept within 0 and getMaxValue, into state. A null state is ignored.
     */
    public void setValue(int value, ValueRef state) {
        if (state == null) {
            return;
        }
        long clamped = Math.max(0, Math.min(value, getMaxValue()));
        for (int i = 0; i < this.size; i++) {
            state.put(this.offset + i, (byte) (clamped >> (8 * i)));
        }
    }

    /**
     * Level 0 to 1 to a value, rounded: level 0.5 of 255 gives 128.
     */
    public int fromLevel(float level) {
        float clamped = Math.max(0.0f, Math.min(1.0f, level));
        return Math.round(clamped * getMaxValue());
    }

    /**
     * A value to a level 0 to 1.
     */
    public float toLevel(long value) {
        int max = getMaxValue();
        return max > 0 ? Math.max(0.0f, Math.min(1.0f, value / (float) max)) : 0.0f;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(id=%d, offset=%d, size=%d)", getClass().getSimpleName(), this.id, this.offset, this.size);
    }
}
