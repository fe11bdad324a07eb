package app.core.control;

import app.util.UiUtils;

import org.json.JSONObject;

/**
 * A public key the cloud publishes in the init reply ("publicKeys": [{"id", "key"}]) to check the
 * signatures of secure devices: its id and the key as hex, 64 bytes (the P-256 point's X and Y)
 * or 65 with the leading 04. valid is set when the key has one of those lengths.
 */
public class NetworkKey {
    public final int id;
    public final byte[] publicKey;
    public final boolean valid;

    public NetworkKey(int id, byte[] publicKey) {
        this.id = id;
        this.publicKey = publicKey;
        this.valid = publicKey != null && (publicKey.length == 64 || publicKey.length == 65 && publicKey[0] == 4);
    }

    /**
     * null gives null.
     */
    public static NetworkKey fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        return new NetworkKey(json.optInt("id"), UiUtils.fromHex(json.optString("key", "")));
    }

    @Override
    public String toString() {
        return "NetworkKey(" + id + (valid ? "" : ", invalid") + ")";
    }
}
