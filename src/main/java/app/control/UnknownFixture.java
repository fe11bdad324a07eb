/*
 * Fixture of an unrecognised kind that keeps only a read-only flag beyond the base Fixture data.
 * From binary, after the base fields it reads one length byte whose top bit sets the flag and
 * whose low six bits count the bytes to skip. From JSON it reads the flag under readonly,
 * defaulting to false, and toJson writes it back. The names are fixed "unknown" and "???" strings,
 * and the control type is always Unknown.
 */
package app.control;

import app.util.ByteReader;
import app.util.Log2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UnknownFixture extends Fixture {
    public boolean readonly;

    public UnknownFixture(ByteReader input) {
        super(input);
        try {
            // High bit: read-only flag, low six bits: number of bytes to skip
            int length = input.readByte() & 0xff;
            if ((length & 128) != 0) {
                readonly = true;
            }
            // For example, 0x85 sets readonly and skips 5 bytes; bit 6 is ignored.
            input.skip(length & 63);
        } catch (IOException e) {
            // A read failure is logged, and the fixture keeps whatever was read before it.
            Log2.error(this + " unknown fixture " + e, e);
        }
    }

    public UnknownFixture(JSONObject json) {
        super(json);
        readonly = json.optBoolean("readonly", false);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("readonly", readonly);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    @Override
    public String getTypeName() { return "unknown"; }

    @Override
    public String getShortName() { return "???"; }

    @Override
    public String getLongName() { return "???"; }

    @Override
    public boolean isReadonly() {
        return readonly;
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeUnknown;
    }
}
