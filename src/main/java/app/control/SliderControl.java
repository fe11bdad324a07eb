package app.control;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A level control with a value range in its own unit ("min", "max", "unit"), such as a height
 * or a gain in percent. Without "steps" the slider steps by a tenth of the unit.
 */
public class SliderControl extends ColorControl {
    public float minValue;
    public float maxValue;

    public SliderControl(JSONObject json) {
        super(json);
        this.minValue = (float) json.optDouble("min", 0.0);
        this.maxValue = (float) json.optDouble("max", 100.0);
    }

    /**
     * The defined step count; 0 when the definition has none.
     */
    @Override
    public int getStepCount() {
        return steps;
    }

    /**
     * A value in the slider's unit: level 0.5 of 0 to 200 gives 100.
     */
    @Override
    public float toValue(long value) {
        return minValue + (maxValue - minValue) * toLevel(value);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("min", (double) minValue);
            json.put("max", (double) maxValue);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }
}
