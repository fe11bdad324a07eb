package app.control;

/**
 * How manual control of a unit ends. The ordinal is stored as "behaviour" and indexes the
 * behaviour menu. Default follows the network's setting.
 */
public enum ManualControlBehaviour {
    ManualControlBehaviourDefault,
    ManualControlBehaviourTimeoutAlways;

    public static final ManualControlBehaviour[] VALUES = values();

    /**
     * An out-of-range value gives ManualControlBehaviourDefault.
     */
    public static ManualControlBehaviour fromValue(int value) {
        if (value >= 0 && value < VALUES.length) {
            return VALUES[value];
        }
        return ManualControlBehaviourDefault;
    }
}
