package app.control;

import app.util.ByteReader;

import org.json.JSONObject;

/**
 * The value of a sensor group. The nearest sensor-group control before it in the fixture picks
 * which of the formatted controls between the two this value belongs to.
 */
public class SensorGroupFixture extends Fixture {

    public SensorGroupFixture(ByteReader input) {
        super(input);
    }

    public SensorGroupFixture(JSONObject json) {
        super(json);
    }

    @Override
    public FixtureControlType getControlType() {
        return FixtureControlType.FixtureControlTypeSensorValue;
    }

    @Override
    public boolean isReadonly() {
        return true;
    }
}
