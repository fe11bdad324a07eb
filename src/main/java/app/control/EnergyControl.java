/*
 * Measured energy values that use their own time and timestamp keys. After the parent parses the
 * JSON, they copy whichever of three numeric fields the object contains.
 */
package app.control;

import org.json.JSONObject;

public class EnergyControl extends MeasuredValues
{
    public static final String FIELD_NAMES[] = { "energy_total", "output_power", "output_power_p" };

    public EnergyControl(String name) {
        super(name);
    }

    @Override
    public String getTimeKey() {
        return "energy_time";
    }

    @Override
    public String getTimestampKey() {
        return "energy_ts";
    }

    @Override
    public void readJson(JSONObject jsonobject) {
        super.readJson(jsonobject);
        String as[] = FIELD_NAMES;
        int j = as.length;
        for (int i = 0; i < j; i++) {
            String s = as[i];
            // Absent fields are skipped rather than stored, since optDouble would return NaN for
            // them.
            if (jsonobject.has(s)) {
                putValue(jsonobject.optDouble(s), s);
            }
        }

    }
}
