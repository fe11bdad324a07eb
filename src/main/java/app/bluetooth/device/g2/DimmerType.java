package app.bluetooth.device.g2;

/**
 * Types of the commands of extended gateways (ExtendedCommand); the ordinal goes on the wire.
 */
public enum DimmerType {
    /** Reads unit data; the answer of a Loader read carries it. */
    CommandTypeReadMemory,
    /** Switches the network over to the extended firmware that its units staged. */
    CommandTypeExecuteExtendedUpgrade
}
