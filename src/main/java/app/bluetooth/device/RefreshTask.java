package app.bluetooth.device;

import app.control.Network2;
import app.control.Unit;
import app.util.Log2;

/**
 * Sends a unit's configuration again after it changed (BluetoothGateway.scheduleRefresh): the
 * gateway's configuration is marked unsynced and refreshed. With forceControls this happens even
 * when the unit is not (or no longer) in the network, so its controls are rewritten too.
 */
public final class RefreshTask implements Runnable {
    public final BluetoothGateway gateway;
    public final boolean forceControls;
    public final Network2 network;
    public final int deviceId;

    public RefreshTask(BluetoothGateway gateway, boolean forceControls, Network2 network, int deviceId) {
        this.gateway = gateway;
        this.forceControls = forceControls;
        this.network = network;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        Unit unit = network.findUnitById(deviceId);
        GatewayConfig configuration = gateway.configuration;
        if (configuration == null || unit == null && !forceControls) {
            return;
        }
        Log2.debug(gateway + " refresh unit " + deviceId);
        configuration.setSynced(false);
        configuration.refresh();
    }
}
