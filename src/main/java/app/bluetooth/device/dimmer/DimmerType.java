package app.bluetooth.device.dimmer;

/**
 * Dimming curve of a dimmer control, as its ordinal is written to the units
 * (ControlAction.writeFixtureInfo). Ordinal 0 means no curve. A dimmer control's type index picks
 * from DIMMER_VALUES, a control with alternate types from ALTERNATE_VALUES.
 */
public enum DimmerType {
    __zeroPlaceHolder,
    DimmerTypeLinear,
    DimmerTypeQuadratic,
    DimmerTypeLogarithmic,
    DimmerTypeSwitched,
    DimmerTypeTrailingEdge,
    DimmerTypeLeadingEdge;

    public static final DimmerType[] DIMMER_VALUES = {DimmerTypeLinear, DimmerTypeQuadratic, DimmerTypeLogarithmic};
    public static final DimmerType[] ALTERNATE_VALUES = {DimmerTypeSwitched, DimmerTypeTrailingEdge, DimmerTypeLeadingEdge};
}
