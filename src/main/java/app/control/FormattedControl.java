package app.control;

import app.util.Log2;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sensor or status value shown as text. valueKind 1 is a raw value (bit names, hex, bytes,
 * durations), any other kind a number: the raw value over "steps" counts maps onto 0 to maxRaw.
 * The unit text may carry a format ("%", "hex", "bits", "bytes", "hhhh:mm" ...).
 */
public class FormattedControl extends ColorControl {
    public int valueKind;
    public int bitCount;
    public int minRaw;
    public int maxRaw;
    /** Set for controls whose value comes through a sensor group. */
    public boolean inGroup;

    public FormattedControl(JSONObject json) {
        super(json);
        this.valueKind = json.optInt("kind");
        this.bitCount = json.optInt("bits", size * 8);
        this.minRaw = json.optInt("min");
        this.maxRaw = json.optInt("max", getMaxValue());
        this.inGroup = json.optBoolean("inGroup");
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeFormatted;
    }

    /**
     * Raw counts across the range: the defined steps, else maxRaw.
     */
    @Override
    public int getStepCount() {
        return steps > 0 ? steps : maxRaw;
    }

    /**
     * The shown value of a raw value: kind 1 keeps it, numbers are scaled from steps onto maxRaw,
     * so 537 of 1000 steps with maxRaw 100 gives 53.7.
     */
    public double convertValue(long raw) {
        if (valueKind == 1) {
            return raw;
        }
        int stepCount = getStepCount();
        if (stepCount > 0 && stepCount != maxRaw) {
            return raw * (double) maxRaw / stepCount;
        }
        return raw;
    }

    /**
     * value with decimals places, then the unit text when there is one: "21.5 °C".
     */
    public String formatValue(double value, int decimals, String unit) {
        String text = String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
        if (unit != null && !unit.isEmpty()) {
            text = text + " " + unit;
        }
        return text;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("kind", valueKind);
            json.put("bits", bitCount);
            json.put("min", minRaw);
            json.put("max", maxRaw);
            json.put("inGroup", inGroup);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }
}
