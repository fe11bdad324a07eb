/*
 * Pairing options with their defaults, exported to JSON under keys matching the field names and
 * compared field by field.
 */
package app.control;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingSettings {

    public int revision = 1;
    public int payloadSize = 145;
    public float saturation = 60;
    public boolean allowUnpair = true;
    public boolean allowFlickUnpair = true;
    public boolean allowAdminUnpair = true;
    public boolean allowUpdates = true;
    public boolean alwaysVisible = true;
    public int visibilityTime = 15;

    /**
     * A JSON error is logged and the partly filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.put("revision", revision);
            data.put("payloadSize", payloadSize);
            data.put("saturation", saturation);
            data.put("allowUnpair", allowUnpair);
            data.put("allowFlickUnpair", allowFlickUnpair);
            data.put("allowAdminUnpair", allowAdminUnpair);
            data.put("allowUpdates", allowUpdates);
            data.put("alwaysVisible", alwaysVisible);
            data.put("visibilityTime", visibilityTime);
        } catch (JSONException ex) {
            Log2.error(this + " export: " + ex, ex);
        }

        return data;
    }

    /**
     * revision is left out of the comparison, so settings that differ only in revision compare
     * equal; saturation is compared with ==.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof PairingSettings)) {
            return false;
        }

        PairingSettings settings = (PairingSettings) object;

        return saturation == settings.saturation &&
                payloadSize == settings.payloadSize &&
                allowUnpair == settings.allowUnpair &&
                allowFlickUnpair == settings.allowFlickUnpair &&
                allowAdminUnpair == settings.allowAdminUnpair &&
                allowUpdates == settings.allowUpdates &&
                alwaysVisible == settings.alwaysVisible &&
                visibilityTime == settings.visibilityTime;
    }
}
