package app.control;

/**
 * Type of a fixture control. The ordinal is the control's type code: it is written to the
 * firmware (ControlAction.writeFixtureInfo) and switched on by Unit and the control views, so the
 * order is fixed: 1 dimmer, 2 colour temperature, 3 RGB, 4 xy, 6 to 9 sensors and indicators, 10
 * vertical, 13 a value inside a sensor group, 14 a formatted value, 15 to 18 channel controls,
 * 19 white balance, 20 and 21 metered values. Unknown controls come last.
 */
public enum FixtureControlType {
    FixtureControlTypeOnOff,
    FixtureControlTypeDimmer,
    FixtureControlTypeColorTemperature,
    FixtureControlTypeRGB,
    FixtureControlTypeXY,
    FixtureControlTypeColorSource,
    FixtureControlTypeSensor,
    FixtureControlTypeOverheatIndicator,
    FixtureControlTypeBallastFailureIndicator,
    FixtureControlTypeTemperatureLimit,
    FixtureControlTypeVertical,
    FixtureControlTypeSlider,
    FixtureControlTypeSensorGroup,
    FixtureControlTypeSensorValue,
    FixtureControlTypeFormatted,
    FixtureControlTypeChannel,
    FixtureControlTypeChannelSwitch,
    FixtureControlTypeButton,
    FixtureControlTypePushButton,
    FixtureControlTypeWhiteColorBalance,
    FixtureControlTypeEnergy,
    FixtureControlTypePower,
    FixtureControlTypeUnknown;

    public static final FixtureControlType[] ALL = values();

    /**
     * @return the type with this code, FixtureControlTypeUnknown when out of range
     */
    public static FixtureControlType fromCode(int code) {
        return code >= 0 && code < ALL.length ? ALL[code] : FixtureControlTypeUnknown;
    }
}
