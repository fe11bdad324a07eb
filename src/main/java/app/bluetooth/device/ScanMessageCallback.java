/*
 * Handles scan-result messages on an Android Handler; each carries a BluetoothDevice and
 * advertisement bytes in a two-element array, plus the RSSI in arg2. Results are dropped when the
 * data is null or shorter than two bytes, or when the connector is closed or its scanner paused.
 * Otherwise they are routed while holding scanLock.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.util.Log2;

public final class ScanMessageCallback implements Handler.Callback {
    public final BluetoothConnector connector;

    @Override
    public final boolean handleMessage(Message msg) {
        BluetoothConnector connector = this.connector;
        // Returning false for other messages or payloads lets the Handler's own handleMessage
        // process them.
        if (msg.what == 1) {
            Object obj = msg.obj;
            if (obj != null && ((Object[]) obj).length == 2) {
                Object[] pair = (Object[]) obj;
                BluetoothDevice device = (BluetoothDevice) pair[0];
                byte[] data = (byte[]) pair[1];
                int rssi = msg.arg2;
                try {
                    if (data == null || data.length < 2 || connector.closed || connector.scanner.isPaused()) {
                        return true;
                    }

                    synchronized (connector.scanLock) {
                        // Data that contains an advertising field of type 255
                        // (manufacturer-specific data) goes to processManufacturerData; all other
                        // data goes to processAdvertisement.
                        boolean beacon = (BluetoothConnector.findAdvertisingField(255, data) != -1);
                        if (beacon) {
                            connector.processManufacturerData(device, rssi, data);
                        } else {
                            connector.processAdvertisement(device, rssi, data);
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable is logged, and the message still counts as handled.
                    Log2.error(connector + " doScan " + e, e);
                }
                return true;
            }
        }
        return false;
    }

    public ScanMessageCallback(BluetoothConnector connector) {
        this.connector = connector;
    }
}
