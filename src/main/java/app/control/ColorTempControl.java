package app.control;

import org.json.JSONObject;

/**
 * The colour temperature control of a fixture, with its kelvin range as the control views show
 * it.
 */
public class ColorTempControl extends ValueRangeControl {
    public final int minKelvin;
    public final int maxKelvin;

    public ColorTempControl(JSONObject json) {
        super(json);
        this.minKelvin = min;
        this.maxKelvin = max;
    }
}
