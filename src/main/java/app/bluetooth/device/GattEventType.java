package app.bluetooth.device;

/**
 * Kinds of GATT event that BtDevice offers to its pending actions.
 */
public enum GattEventType {
    /** A notification changed the characteristic's value. */
    Event_didChangedValueForCharacteristic,
    /** A read answered with the characteristic's value. */
    Event_didUpdateValueForCharacteristic,
    /** A write was acknowledged. */
    Event_didWriteValueForCharacteristic,
    /** A notification descriptor (CCCD) was written. */
    Event_didUpdateNotificationStateForCharacteristic,
    /** A gateway reported that the unit left its network; it carries no characteristic. */
    Event_wasUnpaired
}
