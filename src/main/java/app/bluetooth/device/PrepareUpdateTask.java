/*
 * Announces a firmware image to the device on the OTA characteristic and waits for its two-byte
 * reply before block transfer starts. run resets blockIndex, builds the prepare packet and writes
 * it without response. onEvent decodes the reply through the process and either picks the block
 * layout and loads block 0, or fails the process.
 */
package app.bluetooth.device;

import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;

public class PrepareUpdateTask extends DeviceAction {
    public final FirmwareUpdateProcess process;

    @Override
    public boolean onEvent(DeviceAction act, GattEvent event) {
        Log2.debug(this + "prepare accept " + event);
        int[] result = new int[1];
        if (process.consumeNotifyValue(act, event, result)) {
            // 65535 selects the vendor layout (blocks sent as stored) and 65530 the checksummed
            // one; both load block 0 and post an IntervalChangeHandler, while any other reply
            // fails.
            if (result[0] == 65535) {
                process.useVendorOffset = true;
                process.consumeNextBlock();
                process.device.connector.handler.post(new IntervalChangeHandler(process, act));
            } else if (result[0] == 65530) {
                process.useVendorOffset = false;
                process.consumeNextBlock();
                process.device.connector.handler.post(new IntervalChangeHandler(process, act));
            } else {
                process.fail(act);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onTimeout(DeviceAction act) {
        process.onTimeout(act);
    }
    @Override
    public void run(DeviceAction act) {
        ByteWriter writer = new ByteWriter(20);
        process.blockIndex = 0;
        try {
            writer.writeByte(1);
            // The packet opens with command 1; format -900071423 carries version and block count
            // as two ints masked to 16 bits, and every other format carries five shorts followed
            // by the signature, or by no bytes when there is none.
            if (process.firmware.format == -900071423) {
                writer.writeInt(process.firmware.version & 65535);
                writer.writeInt(process.firmware.blockCount & 65535);
            } else {
                writer.writeShort(process.firmware.version);
                writer.writeShort(process.firmware.device);
                writer.writeShort(process.firmware.board);
                writer.writeShort(process.firmware.flags);
                writer.writeShort(process.firmware.blockCount);
                byte[] sig = process.firmware.signature != null ? process.firmware.signature : UiUtils.EMPTY_BYTES;
                writer.write(sig);
            }
        } catch (IOException ex) {
            // A packet-building error fails the process and then removes the action.
            Log2.error(this.process + "prepare " + ex, ex);
            process.fail(act);
            act.device.removeAction(act, true);
            return;
        }
        byte[] data = writer.toByteArray();
        Log2.debug(process + "prepare " + UiUtils.toHex(data));
        boolean success = false;
        // The write is issued under the device's lock; if it cannot be issued, no reply will come,
        // so the action removes itself and fails the process.
        synchronized (act.device) {
            if (act.characteristic != null && act.device.gatt != null && act.characteristic.setValue(data)) {
                act.characteristic.setWriteType(1); // WRITE_TYPE_NO_RESPONSE
                if (act.device.gatt.writeCharacteristic(act.characteristic)) {
                    success = true;
                }
            }
        }
        if (!success) {
            act.device.removeAction(act, true);
            process.fail(act);
        }
    }
    public PrepareUpdateTask(FirmwareUpdateProcess process, BtDevice device) {
        super(device);
        this.process = process;
    }
}
