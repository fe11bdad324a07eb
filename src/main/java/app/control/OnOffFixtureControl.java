/*
 * On/off fixture control built from JSON or from a packet. It reports the on/off control type and
 * the switch label key, and adds its flags to the JSON export.
 */
package app.control;

import app.util.ByteReader;
import app.util.Log2;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class OnOffFixtureControl extends ColorControl {

    public OnOffFixtureControl(JSONObject object) {
        super(object);
    }

    public OnOffFixtureControl(ByteReader packet) {
        super(packet);

        try {
            // The low six bits give the length of this control's remaining data (0 to 63). Flags
            // are read from its start, then reset and skip move past the full length, so any bytes
            // after the number are ignored and the next read starts at the following control.
            int length = packet.readByte() & 0x3f;
            packet.mark(0);
            flags = packet.readNumber();
            packet.reset();
            packet.skip(length);
        }
        catch (IOException ex) {
            Log2.error("SliderFixtureControl from packet failed", ex);
        }
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeOnOff;
    }

    @Override
    public String getLabelKey() {
        return "control_switch";
    }

    @Override
    public JSONObject toJson() {
        JSONObject object = super.toJson();

        try {
            object.put("flags", flags);
        } catch (JSONException ex) {
            Log2.error("failed to export details for control " + this, ex);
        }

        return object;
    }

    @Override
    public String getStateText() {
        return formatState(super.getStateText(), 0);
    }

    @Override
    public String getTypeName() {
        return "onoff";
    }
}
