package app.bluetooth.device;

/**
 * How a unit made itself known to the app.
 */
public enum IdentifyType {
    /** Its button was pressed. */
    IdentifyTypeButton,
    /** The phone came close to it. */
    IdentifyTypeProximity
}
