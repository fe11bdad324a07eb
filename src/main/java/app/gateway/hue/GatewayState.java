package app.gateway.hue;

/**
 * Pairing state of a Hue bridge. A bridge is resolving until its configuration has been read;
 * pages list only bridges that are paired or unpaired. Saved snapshots store the ordinal
 * ("status"), and STATES turns it back into a state.
 */
public enum GatewayState {
    GatewayResolving,
    GatewayUnpaired,
    GatewayPaired;

    /** The states by ordinal. */
    public static final GatewayState[] STATES = values();
}
