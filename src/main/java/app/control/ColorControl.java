package app.control;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.ByteReader;
import app.util.Log2;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fixture control that the control views show: its type comes from the definition's "type"
 * ("dimmer", "rgb", "vertical" ...), plus the unit text, the value format, the default value,
 * the step count and whether it may be shown as a switch. Subclasses add what their type needs.
 */
public class ColorControl extends Fixture {
    public FixtureControlType controlType;
    public String unit;
    public String valueFormat;
    public long defaultValue;
    public int steps;
    public boolean switchable;
    public int flags;

    public ColorControl(JSONObject json) {
        super(json);
        this.controlType = typeForName(json.optString("type", null));
        this.unit = json.optString("unit", null);
        this.valueFormat = json.optString("format", null);
        this.defaultValue = json.optLong("default");
        this.steps = json.optInt("steps");
        this.switchable = json.optBoolean("switchable");
        this.flags = json.optInt("flags");
    }

    public ColorControl(ByteReader reader) {
        super(reader);
        this.controlType = FixtureControlType.FixtureControlTypeDimmer;
    }

    /**
     * Builds the control a definition describes, as the fixture library does. A definition that
     * names no shown control type gives a plain control of that type. Without a "name" the
     * control is named by its label string.
     */
    public static ColorControl create(Casa casa, JSONObject json) {
        Fixture fixture = FixtureInfo.createControl(json);
        ColorControl control = fixture instanceof ColorControl ? (ColorControl) fixture : new ColorControl(json);
        if (control.name == null && casa != null) {
            int res = casa.getResources().getIdentifier(control.getLabelKey(), "string", casa.getPackageName());
            if (res != 0) {
                control.name = casa.getString(res);
            }
        }
        return control;
    }

    /**
     * The type whose name without prefix, in lower case, is name: "dimmer" gives
     * FixtureControlTypeDimmer. Null or an unknown name gives the dimmer type.
     */
    public static FixtureControlType typeForName(String name) {
        if (name != null) {
            String key = name.toLowerCase(Locale.US);
            for (FixtureControlType type : FixtureControlType.ALL) {
                if (type.name().substring("FixtureControlType".length()).toLowerCase(Locale.US).equals(key)) {
                    return type;
                }
            }
        }
        return FixtureControlType.FixtureControlTypeDimmer;
    }

    /**
     * Reads a value format such as "%.2f", "%.1f*0.1" or "%d/10": precision[0] gets the number
     * of decimals and multiplier[0] the factor applied to raw values. Either array may be null,
     * and what the spec leaves out keeps its value.
     *
     * @return false for a null spec or one with text that is neither
     */
    public static boolean parseFormatSpec(String spec, int[] precision, double[] multiplier) {
        if (spec == null) {
            return false;
        }
        String text = spec.trim();
        if (text.isEmpty()) {
            return false;
        }
        int pos = 0;
        if (text.charAt(0) == '%') {
            int end = 1;
            int decimals = -1;
            if (end < text.length() && text.charAt(end) == '.') {
                int start = ++end;
                while (end < text.length() && Character.isDigit(text.charAt(end))) {
                    end++;
                }
                if (end == start) {
                    return false;
                }
                decimals = Integer.parseInt(text.substring(start, end));
            }
            if (end >= text.length()) {
                return false;
            }
            char conversion = text.charAt(end);
            if (conversion == 'd') {
                decimals = 0;
            } else if (conversion != 'f') {
                return false;
            }
            if (decimals >= 0 && precision != null) {
                precision[0] = decimals;
            }
            pos = end + 1;
        }
        if (pos < text.length()) {
            char op = text.charAt(pos);
            if (op != '*' && op != 'x' && op != '/') {
                return false;
            }
            double number;
            try {
                number = Double.parseDouble(text.substring(pos + 1).trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (op == '/') {
                if (number == 0.0) {
                    return false;
                }
                number = 1.0 / number;
            }
            if (multiplier != null) {
                multiplier[0] = number;
            }
        }
        return true;
    }

    @Override
    public FixtureControlType getControlType() {
        return controlType != null ? controlType : FixtureControlType.FixtureControlTypeDimmer;
    }

    public FixtureControlType getType() {
        return getControlType();
    }

    /**
     * The string resource key of the control's label, "control_" plus the type name.
     */
    public String getLabelKey() {
        return "control_" + getTypeName();
    }

    /**
     * The name from the definition, which may be a "$" string key, or null.
     */
    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * The format for the value text, such as "%.1f", or null for the default.
     */
    public String getValueFormat() {
        return valueFormat;
    }

    public boolean isSwitchable() {
        return switchable;
    }

    /**
     * Discrete steps across the range: the defined count, else the largest value.
     */
    public int getStepCount() {
        return steps > 0 ? steps : getMaxValue();
    }

    /**
     * The control's index in the unit, used as command number.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Layouts to inflate: one row for most controls; colour controls have a row per channel and
     * then the colour wheel.
     */
    public int[] getLayoutIds() {
        FixtureControlType type = getControlType();
        if (type == FixtureControlType.FixtureControlTypeRGB || type == FixtureControlType.FixtureControlTypeXY) {
            return new int[] {R.layout.device_control, R.layout.device_control, R.layout.device_control_color};
        }
        return new int[] {R.layout.device_control};
    }

    /**
     * True for controls that only show a state and take no input.
     */
    public boolean isIndicator() {
        return false;
    }

    /**
     * A value in percent of the range, with the multiplier of the value format applied.
     */
    public float toValue(long value) {
        double[] multiplier = {1.0};
        parseFormatSpec(valueFormat, null, multiplier);
        return (float) (toLevel(value) * 100.0f * multiplier[0]);
    }

    /**
     * The control's value in state, as toValue gives it; for a battery, its charge.
     */
    public float toPercent(ValueRef state) {
        return toValue(getValue(state));
    }

    /**
     * A short description of the control: name, type and range.
     */
    public String getStateText() {
        return String.format(Locale.US, "%s %s 0..%d", getShortName(), getTypeName(), getStepCount());
    }

    /**
     * text with " [n]" added when flag bit n is set.
     */
    public String formatState(String text, int bit) {
        return (flags & (1 << bit)) != 0 ? text + " [" + bit + "]" : text;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            if (unit != null) {
                json.put("unit", unit);
            }
            if (valueFormat != null) {
                json.put("format", valueFormat);
            }
            json.put("default", defaultValue);
            json.put("steps", steps);
            json.put("switchable", switchable);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }
}
