package app.dali.device;

import java.util.HashMap;
import java.util.Map;

/**
 * What a DALI gear's GTIN tells about it: the maker ("ODM") from the GTIN's company prefix, and
 * for makers whose drivers report through their own layer the device type ("device_type").
 * Unknown prefixes give no values; the caller then takes its default type.
 */
public final class DeviceIdentity {

    /** Company prefixes: the GTIN divided by 10^6 (13 digits) or by 10^5 (12 digits). */
    public static final long[] PREFIXES = {
            4052899L, 4008321L, 4058075L, 8718696L, 8718699L, 8718291L, 781087L
    };
    public static final String[] MAKERS = {
            "OSRAM", "OSRAM", "LEDVANCE", "Philips", "Philips", "Philips", "Philips"
    };
    /** Device type of the maker's drivers, null where the DALI device type queries tell it. */
    public static final String[] TYPES = {
            "DEXAL", "DEXAL", "DEXAL", null, null, null, null
    };

    /**
     * @return the known values for gtin; empty, never null, for an unknown GTIN
     */
    public static Map<String, String> lookup(long gtin) {
        Map<String, String> props = new HashMap<>();
        if (gtin <= 0L) {
            return props;
        }
        for (int i = 0; i < PREFIXES.length; i++) {
            if (gtin / 1000000L == PREFIXES[i] || gtin / 100000L == PREFIXES[i]) {
                props.put("ODM", MAKERS[i]);
                if (TYPES[i] != null) {
                    props.put("device_type", TYPES[i]);
                }
                break;
            }
        }
        return props;
    }
}
