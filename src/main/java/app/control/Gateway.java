package app.control;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Definition of one parameter of a unit (from the fixture definition, or built by the app such
 * as the control priority): its tag, label, kind of value, bounds, default, display style and
 * options. The values themselves are ParameterValues on the unit.
 *
 * Kinds: 1 whole number, 2 decimal number, 4 text, 6 scene id, 7 group id. Scope 1 values are
 * configuration (a change bumps the unit's revision), scope 2 values are commands (every set
 * posts an event).
 */
public class Gateway {
    public int tag;
    public String label;
    public int kind;
    public int scope;
    public int mode;
    public int length;
    public String minValue;
    public String maxValue;
    public String defaultValue;
    public String keyName;
    public String style;
    public String formatText;
    public final List<ParameterOption> options = new ArrayList<>();

    public Gateway() {
    }

    /**
     * Reads a parameter definition: "tag", "name", "valueType" (the kind), "direction" (the
     * scope), "mode", "length", "min", "max", "default", "key", "style", "format" and "options",
     * an array of {"label", "data"}.
     */
    public Gateway(JSONObject json) {
        this.tag = json.optInt("tag");
        this.label = json.optString("name", "");
        this.kind = json.optInt("valueType");
        this.scope = json.optInt("direction");
        this.mode = json.optInt("mode");
        this.length = json.optInt("length");
        this.minValue = json.optString("min", "");
        this.maxValue = json.optString("max", "");
        this.defaultValue = json.optString("default", "");
        this.keyName = json.optString("key", null);
        this.style = json.optString("style", "");
        this.formatText = json.optString("format", null);
        JSONArray array = json.optJSONArray("options");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject option = array.optJSONObject(i);
                if (option != null) {
                    this.options.add(new ParameterOption(option.optString("label", ""), option.optString("data", "")));
                }
            }
        }
    }

    /**
     * The control-priority parameter of a gateway, built from its definition. The fixture's
     * texts replace the label where it has one.
     */
    public static Gateway forPriority(JSONObject json, FixtureInfo fixture) {
        Gateway gateway = new Gateway(json != null ? json : new JSONObject());
        if (fixture != null) {
            gateway.label = fixture.localize(gateway.label);
        }
        return gateway;
    }

    /**
     * @return text as a whole number, or fallback when it is null or not a number
     */
    public static long parseLong(String text, long fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * @return text as a number, or fallback when it is null or not a number
     */
    public static double parseDouble(String text, double fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * @return the default value as a number, 0 when it is not one
     */
    public long getDefault() {
        return parseLong(this.defaultValue, 0L);
    }

    public String getLabel() {
        return this.label;
    }

    public String getKeyName() {
        return this.keyName;
    }

    /**
     * The kind decides the keyboard: 4 is text, every other kind is numeric.
     */
    public int getInputType() {
        return this.kind;
    }

    /**
     * @return true when the style names this flag, for example "hidden-value"
     */
    public boolean hasFlag(String flag) {
        if (this.style == null || flag == null) {
            return false;
        }
        for (String part : this.style.split("[,; ]+")) {
            if (part.equals(flag)) {
                return true;
            }
        }
        return false;
    }

    public ParameterOption findOption(String value) {
        for (ParameterOption option : this.options) {
            if (Objects.equals(option.value, value)) {
                return option;
            }
        }
        return null;
    }

    public ParameterOption getOption(int value) {
        return findOption(Integer.toString(value));
    }

    /**
     * Fills the value into the definition's "format" text, where "{value}" or "%s" marks its
     * place; without a format the value is returned as it is.
     */
    public String format(String value) {
        String text = value == null ? "" : value;
        if (this.formatText == null || this.formatText.isEmpty()) {
            return text;
        }
        if (this.formatText.contains("{value}")) {
            return this.formatText.replace("{value}", text);
        }
        try {
            return String.format(Locale.US, this.formatText, text);
        } catch (RuntimeException e) {
            Log2.error(this + " format " + e, e);
            return text;
        }
    }

    @Override
    public String toString() {
        return "Parameter(tag=" + this.tag + ", name=" + this.label + ", kind=" + this.kind + ")";
    }
}
