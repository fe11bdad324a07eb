package app.control;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A colour temperature control: its values run linearly from min to max kelvin ("min", "max",
 * 2700 to 6500 K when absent).
 */
public class ValueRangeControl extends ColorControl {
    public int min;
    public int max;

    public ValueRangeControl(JSONObject json) {
        super(json);
        this.min = json.optInt("min", 2700);
        this.max = json.optInt("max", 6500);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeColorTemperature;
    }

    /**
     * The kelvin of a value: half of 255 over 2700 to 6500 K gives 4600 K.
     */
    public int temperatureForValue(int value) {
        int maxValue = getMaxValue();
        if (maxValue <= 0) {
            return min;
        }
        float level = Math.max(0.0f, Math.min(1.0f, value / (float) maxValue));
        return Math.round(min + (max - min) * level);
    }

    /**
     * The value of a temperature, kept within min and max.
     */
    public int valueForTemperature(int temperature) {
        if (max <= min) {
            return 0;
        }
        int clamped = Math.max(min, Math.min(max, temperature));
        return Math.round((clamped - min) / (float) (max - min) * getMaxValue());
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("min", min);
            json.put("max", max);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }
}
