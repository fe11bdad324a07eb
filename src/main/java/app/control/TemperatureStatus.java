package app.control;

/**
 * Temperature status of a unit, indexed by the value of its temperature-status control.
 */
public enum TemperatureStatus {
    TemperatureStatusNormal,
    TemperatureStatusIsOverheated;

    public static final TemperatureStatus[] ALL = values();
}
