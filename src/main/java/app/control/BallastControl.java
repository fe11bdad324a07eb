package app.control;

import org.json.JSONObject;

/**
 * The ballast failure indicator of a DALI fixture. Its value is a bit mask: bit 0 current
 * limit, bit 1 short circuit, bit 2 open circuit.
 */
public class BallastControl extends ColorControl {

    public BallastControl(JSONObject json) {
        super(json);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeBallastFailureIndicator;
    }

    /**
     * The name the fixture library reads back ("ballast").
     */
    @Override
    public String getTypeName() {
        return "ballast";
    }

    @Override
    public boolean isIndicator() {
        return true;
    }

    /**
     * The fault code of the state: 1 without a failure, else 2 for current limit, 3 for short
     * circuit and 4 for open circuit (the lowest set bit plus 2).
     */
    public int faultCodeFor(ValueRef state) {
        long value = getValue(state) & 7;
        if (value == 0) {
            return 1;
        }
        return Long.numberOfTrailingZeros(value) + 2;
    }
}
