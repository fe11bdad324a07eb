/*
 * A runnable that carries one notification value and, when run, passes it to the device's link for
 * parsing, logging any parse error rather than throwing it.
 */
package app.bluetooth.device;

import app.util.ByteReader;
import app.util.Log2;

import java.io.IOException;

/**
 * Hands a state notification of the gateway device to its link (readIncomingState).
 */
public final class NotifyValueTask implements Runnable {
    public final DeviceAction action;
    public final byte[] value;

    public NotifyValueTask(DeviceAction action, byte[] value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public void run() {
        // The link is read when the task runs, so a link dropped since queuing makes the task do
        // nothing.
        BluetoothGateway gateway = action.device.link;
        if (gateway == null || value == null) {
            return;
        }
        try {
            gateway.readIncomingState(new ByteReader(value));
        } catch (IOException e) {
            Log2.error(gateway + " readIncomingState " + e, e);
        }
    }
}
