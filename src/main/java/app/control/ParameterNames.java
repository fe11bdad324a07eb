/*
 * Turns raw parameter keys into labels for the device pages. lookup tries the fixed table first.
 * Next it recognises the numbered lamp and failure keys that lampKey and failureKey build. Last,
 * it turns any other key into readable text. The builders add 1 to the index they get, and lookup
 * shows that number unchanged, so index 0 appears as "1" on screen.
 */
package app.control;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Display names of the values read from DALI devices and shown on the device pages, and the keys
 * of the per-lamp failure values.
 */
public final class ParameterNames {
    /**
     * The map is public and mutable and lookup reads it on every call. An entry here takes
     * precedence over the numbered-key and generic formatting for that exact key.
     */
    public static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("address", "Address");
        NAMES.put("device_type", "Device type");
        NAMES.put("model", "Model");
        NAMES.put("serial", "Serial number");
        NAMES.put("GTIN", "GTIN");
        NAMES.put("OEM", "OEM");
        NAMES.put("ODM", "ODM");
        NAMES.put("OEM_GTIN", "OEM GTIN");
        NAMES.put("OEM_serial", "OEM serial number");
        NAMES.put("fw_version", "Firmware version");
        NAMES.put("hw_version", "Hardware version");
        NAMES.put("manufacture_date", "Manufacture date");
        NAMES.put("status", "Status");
        NAMES.put("groups", "Groups");
        NAMES.put("operating_time", "Operating time");
        NAMES.put("system_starts", "System starts");
        NAMES.put("input_voltage", "Input voltage");
        NAMES.put("input_current", "Input current");
        NAMES.put("output_power", "Output power");
        NAMES.put("output_power_p", "Output power (%)");
        NAMES.put("output_current", "Output current");
        NAMES.put("output_current_p", "Output current (%)");
        NAMES.put("output_voltage", "Output voltage");
        NAMES.put("temperature", "Temperature");
        NAMES.put("temperature_max", "Maximum temperature");
        NAMES.put("energy_total", "Energy");
        // Both the millisecond and the text read-time keys that MeasuredValues builds for "energy"
        // get the same label.
        NAMES.put("energy_ts", "Energy read at");
        NAMES.put("energy_time", "Energy read at");
        NAMES.put("energy_rst", "Energy reset");
        NAMES.put("apparent_energy", "Apparent energy");
        NAMES.put("apparent_power", "Apparent power");
        NAMES.put("loadside_energy", "Load side energy");
        NAMES.put("laodside_power", "Load side power");
        NAMES.put("nominal_input_power", "Nominal input power");
        NAMES.put("min_dim_power", "Minimum dim power");
        NAMES.put("nominal_light_output", "Nominal light output");
        NAMES.put("CRI", "CRI");
        NAMES.put("CCT", "Colour temperature");
        NAMES.put("lamp_time", "Lamp operating time");
        NAMES.put("lamp_starts", "Lamp starts");
        NAMES.put("lamp_temperature", "Lamp temperature");
        NAMES.put("lamp_fail_status", "Lamp failures");
        NAMES.put("lamp_fail_count", "Lamp failure count");
        NAMES.put("failure_status", "Failures");
        NAMES.put("failure_count", "Failure count");
    }

    private ParameterNames() {
    }

    /**
     * The key of lamp i's (from 0) failure status, or with count its failure count:
     * "lamp1_fail_status", "lamp1_fail_count".
     */
    public static String lampKey(int i, boolean count) {
        // Locale.US keeps the number in ASCII digits, which lookup's \d+ pattern needs in order to
        // recognise the key again.
        return String.format(Locale.US, "lamp%d_fail_%s", i + 1, count ? "count" : "status");
    }

    /**
     * The same for the device's failure pairs: "failure1_status", "failure1_count".
     */
    public static String failureKey(int i, boolean count) {
        return String.format(Locale.US, "failure%d_%s", i + 1, count ? "count" : "status");
    }

    /**
     * The display name of key. Per-lamp keys read "Lamp 1 failure count"; unknown keys are shown
     * with spaces for underscores and a capital first letter. Null gives null.
     */
    public static String lookup(String key) {
        if (key == null) {
            return null;
        }
        String name = NAMES.get(key);
        if (name != null) {
            return name;
        }
        String[] parts = key.split("_");
        // Only the first part is tested. "lamp2_fail_count" splits into lamp2, fail and count and
        // matches. A key like "lamp1" alone has one part and falls through to the generic text
        // "Lamp1".
        if (parts.length >= 2 && parts[0].matches("(lamp|failure)\\d+")) {
            boolean lamp = parts[0].startsWith("lamp");
            // This skips the 4 letters of "lamp" or the 7 of "failure" and keeps the digits as
            // written, e.g. "2" from "lamp2".
            String number = parts[0].substring(lamp ? 4 : 7);
            // Only a last part of exactly "count" gives a count label; any other ending reads as
            // status. For example, "lamp2_fail_count" gives "Lamp 2 failure count" and
            // "failure3_count" gives "Failure 3 count".
            boolean count = "count".equals(parts[parts.length - 1]);
            return (lamp ? "Lamp " : "Failure ") + number + (count ? (lamp ? " failure count" : " count") : " status");
        }
        // Generic case: "max_level" becomes "max level" and then "Max level". Trim removes spaces
        // left by leading or trailing underscores.
        String text = key.replace('_', ' ').trim();
        // A key made only of underscores trims to empty and is returned as it is, so charAt(0) is
        // never called on an empty string.
        if (text.isEmpty()) {
            return key;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
