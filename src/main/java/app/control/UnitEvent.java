package app.control;

/**
 * An event a gateway reports about one of its units, passed to BluetoothGateway.onUnitEvent.
 * No event kind is named by the code yet.
 */
public enum UnitEvent {
}
