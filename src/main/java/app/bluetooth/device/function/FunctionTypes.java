package app.bluetooth.device.function;

/**
 * Function types of the controls of extended firmware.
 */
public final class FunctionTypes {

    private FunctionTypes() {
    }

    /**
     * What a control does, as its ordinal is written to the units (ControlAction.writeFixtureInfo).
     * A channel control's type index picks from CHANNEL_FUNCTIONS, a dimmer's from
     * DIMMER_FUNCTIONS; FunctionResponse (ordinal 0) stands for a control that only reports.
     */
    public enum FunctionType {
        FunctionResponse,
        FunctionDimmer,
        FunctionDimmerQuadratic,
        FunctionDimmerLogarithmic,
        FunctionSwitch,
        FunctionChannelLevel,
        FunctionChannelColorTemperature,
        FunctionChannelColor,
        FunctionChannelSwitch;

        public static final FunctionType[] DIMMER_FUNCTIONS = {FunctionDimmer, FunctionDimmerQuadratic, FunctionDimmerLogarithmic};
        public static final FunctionType[] CHANNEL_FUNCTIONS = {FunctionChannelLevel, FunctionChannelColorTemperature, FunctionChannelColor,
                FunctionChannelSwitch};
    }
}
