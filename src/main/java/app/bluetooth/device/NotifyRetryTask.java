package app.bluetooth.device;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.core.bluetooth.device.secure.SecureBtDevice;
import app.util.Log2;

/**
 * Runs 100 ms after the gateway device's state notifications were switched on: the session
 * starts (connectPhase 6), the version and time go out and the configuration is checked. When
 * the descriptor write failed, notifications are asked for again instead.
 */
public final class NotifyRetryTask implements Runnable {
    public final DeviceAction action;

    public NotifyRetryTask(DeviceAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        BtDevice device = action.device;
        BluetoothGateway gateway = device.link;
        if (gateway == null || action.done || !gateway.notifyEnabled) {
            return;
        }
        if (device.hasError) {
            Log2.debug(device + " state notify retry");
            device.hasError = false;
            if (!action.enableNotifications()) {
                gateway.disconnect();
            }
            return;
        }
        gateway.connectPhase = 6;
        gateway.onSessionStart();
        // sendVersion sends the time once the version write is acknowledged; devices that take
        // no version announce get the time at once.
        if (!(device instanceof SecureBtDevice) && device.protocolVersion >= 1 && device.network != null
                && device.getCharacteristic(BluetoothConnector.VERSION_UUID) != null) {
            device.sendVersion();
        } else {
            gateway.sendTime();
        }
        GatewayConfig configuration = gateway.configuration;
        if (configuration != null) {
            configuration.refresh();
        }
        gateway.flushStateChanges();
    }
}
