package lighting.core.device.bluetooth;

import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.GatewayConfig;
import app.control.ConflictState;
import app.control.Network2;

/**
 * Tells whether the configuration the units of a network hold differs from this app's copy, as
 * the gateway connection of the network reports it (its configuration's conflictState), and
 * settles such a conflict in favour of this app's copy. A change to the network marks the
 * resolver dirty: the gateway's last answer is then out of date and is asked for again.
 */
public final class ConflictResolver {
    public final Object lock = new Object();
    public final Network2 network;
    public boolean dirty;

    public ConflictResolver(Network2 network) {
        this.network = network;
    }

    /**
     * The configuration of the gateway connection the network runs over, or null without one.
     */
    public GatewayConfig getConfiguration() {
        BluetoothGateway gateway = network.controller.gateway;
        return gateway != null ? gateway.configuration : null;
    }

    /**
     * Without a gateway connection there is nothing to compare, so no conflict.
     */
    public boolean hasConflicts() {
        GatewayConfig configuration = getConfiguration();
        if (configuration == null) {
            return false;
        }
        synchronized (lock) {
            if (dirty) {
                dirty = false;
                configuration.conflictState = ConflictState.ConflictStateUnknown;
                configuration.refresh();
            }
            return configuration.conflictState == ConflictState.ConflictStateYes;
        }
    }

    /**
     * Keeps this app's configuration: the conflict counts as settled and the gateway connection
     * is marked unsynced, so the network's configuration is sent to the units again.
     */
    public void resolve() {
        GatewayConfig configuration = getConfiguration();
        if (configuration == null) {
            return;
        }
        synchronized (lock) {
            configuration.conflictState = ConflictState.ConflictStateNo;
            configuration.setSynced(false);
        }
    }
}
