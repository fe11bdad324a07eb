package app.control;

/**
 * The DALI control priority a gateway gives its commands, 0 to 15: values below 3 show as high,
 * 3 is manual control, and the automation choices are 4 (lowest) and 14 (highest). Stored as
 * "controlPriority". One instance exists per value, so priorities compare with ==.
 */
public final class ControlPriority {
    private static final ControlPriority[] LEVELS = new ControlPriority[16];

    static {
        for (int i = 0; i < LEVELS.length; i++) {
            LEVELS[i] = new ControlPriority(i);
        }
    }

    /** No priority set; 255 is DALI's "mask" value. */
    public static final ControlPriority ControlPriorityUndefined = new ControlPriority(255);
    public static final ControlPriority ControlPriorityManual = LEVELS[3];
    public static final ControlPriority ControlPriorityAutomationLowest = LEVELS[4];
    public static final ControlPriority ControlPriorityAutomationHighest = LEVELS[14];

    public final int value;

    private ControlPriority(int value) {
        this.value = value;
    }

    /**
     * The priority with this value; values outside 0 to 15 give ControlPriorityUndefined.
     */
    public static ControlPriority fromValue(int value) {
        if (value >= 0 && value < LEVELS.length) {
            return LEVELS[value];
        }
        return ControlPriorityUndefined;
    }

    @Override
    public String toString() {
        return "ControlPriority(" + value + ")";
    }
}
