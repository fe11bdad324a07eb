package app.control;

/**
 * Kind of device a fixture describes. A fixture that is none of the special kinds is a light.
 */
public enum FixtureType {
    FixtureTypeLight,
    FixtureTypeGateway,
    FixtureTypeBatterySwitch,
    FixtureTypeBatterySensor,
    FixtureTypePushButton;

    public static final FixtureType[] ALL = values();

    /**
     * @return the type with this code, FixtureTypeLight when out of range
     */
    public static FixtureType fromCode(int code) {
        return code >= 0 && code < ALL.length ? ALL[code] : FixtureTypeLight;
    }
}
