/*
 * Indicator-only fixture control for overheating, built from JSON or a packet with no fields of
 * its own.
 */
package app.control;

import app.util.ByteReader;

import org.json.JSONObject;

public class OverheatFixtureControl extends ColorControl {

    public OverheatFixtureControl(JSONObject object) {
        super(object);
    }

    public OverheatFixtureControl(ByteReader packet) {
        super(packet);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeOverheatIndicator;
    }

    @Override
    public String getLabelKey() {
        return "control_overheat";
    }

    @Override
    public boolean isIndicator() {
        return true;
    }

    /**
     * Raw values pass through unchanged as floats; for example, 3 becomes 3.0.
     */
    @Override
    public float toValue(long value) {
        return value;
    }

    @Override
    public String getTypeName() {
        return "overheat";
    }
}
