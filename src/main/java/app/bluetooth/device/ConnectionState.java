package app.bluetooth.device;

/**
 * State of a device's GATT connection. The ordinal is stored as "state" in device snapshots.
 */
public enum ConnectionState {
    ConnectionClosed,
    ConnectionConnecting,
    ConnectionOpened;

    /** All states by ordinal, for reading snapshots back. */
    public static final ConnectionState[] STATES = values();
}
