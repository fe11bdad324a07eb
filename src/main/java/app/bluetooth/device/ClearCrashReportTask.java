package app.bluetooth.device;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.util.Log2;

import java.io.IOException;

/**
 * Clears the device's crash report: CLEAR_CRASH_REPORT on the COMMAND characteristic, signed
 * with the visitor key when the device is paired to a known network (key type 3), else unsigned. Done when the write is acknowledged; the callback hears the status.
 */
public class ClearCrashReportTask extends DeviceAction {
    public static final int CLEAR_CRASH_REPORT = 0x0F;

    public final BtDevice owner;

    public ClearCrashReportTask(BtDevice owner, BtDevice device) {
        super(device);
        this.owner = owner;
    }

    @Override
    public void run(DeviceAction action) {
        action.characteristic = action.device.getCharacteristic(BluetoothConnector.COMMAND_UUID);
        boolean sent = false;
        if (action.characteristic != null) {
            PacketWriter writer = new PacketWriter(action.device, action.device.network != null ? 3 : 2, 2, true, 6);
            try {
                writer.writeByte(CLEAR_CRASH_REPORT);
                synchronized (action.device) {
                    sent = writer.send(action.characteristic, 2, action.device.nextPacketSeq());
                }
            } catch (IOException e) {
                Log2.error(owner + " clearCrashReport " + e, e);
            }
        }
        if (!sent) {
            action.fail();
        }
    }

    @Override
    public boolean onEvent(DeviceAction action, GattEvent event) {
        if (event.type != GattEventType.Event_didWriteValueForCharacteristic || event.characteristic != action.characteristic) {
            return false;
        }
        action.device.maybeCloseGatt();
        if (action.callback != null) {
            action.callback.onResult(event.status == 0);
        }
        return true;
    }

    @Override
    public void onTimeout(DeviceAction action) {
        action.device.maybeCloseGatt();
        super.onTimeout(action);
    }
}
