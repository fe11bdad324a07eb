/*
 * Sends the current firmware block to the device and waits for its acknowledgement. run writes a
 * begin packet (command 2 with 16 block bytes), then fragments (command 3) sized to getMtu() - 4,
 * then a one-byte commit (command 4), each through sendPacket. onEvent wakes threads waiting on
 * the device for each write confirmation, and decodes notifications either to advance to the next
 * block, to repeat the current index, or to fail.
 */
package app.bluetooth.device;

import app.util.ByteWriter;
import app.util.Log2;

import java.io.IOException;

public class SendBlockTask extends DeviceAction {
    public final FirmwareUpdateProcess process;

    @Override
    public boolean onEvent(DeviceAction act, GattEvent event) {
        if (act.characteristic == event.characteristic && event.type == GattEventType.Event_didWriteValueForCharacteristic) {
            // Write confirmations only wake waiters on the device's monitor and return false, so
            // the action stays queued for the acknowledgement.
            synchronized (act.device) {
                act.device.notify();
                return false;
            }
        }

        int[] counter = new int[1];
        if (process.consumeNotifyValue(act, event, counter)) {
            // Reply blockIndex + 1 means the block was taken, so blockIndex 4 with reply 5 loads
            // block 5; a reply equal to blockIndex posts the step again without advancing; 65533
            // and any other value fail the process.
            if (counter[0] == process.blockIndex + 1) {
                process.blockIndex++;
                process.consumeNextBlock();
                process.device.connector.handler.post(new IntervalChangeHandler(process, act));
            } else if (counter[0] == process.blockIndex) {
                process.device.connector.handler.post(new IntervalChangeHandler(process, act));
            } else {
                Log2.debug(counter[0] == 65533 ? this.process + "sendBlock accept failure" : this.process + "sendBlock accept unknown " + counter[0]);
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
        int offset;
        boolean success = false;
        ByteWriter writer = new ByteWriter(act.device.getMtu());
        try {
            writer.writeByte(2);
            process.block.copyTo(writer, 16);
        } catch (IOException ex) {
            Log2.error(this.process + " sendBlock BEGIN " + ex, ex);
            process.fail(act);
            act.device.removeAction(act, true);
            return;
        }

        if (act.sendPacket(writer, 1, true)) {
            // Each fragment carries at most getMtu() - 4 block bytes, so an MTU of 23 allows 19
            // per fragment.
            int block_size = act.device.getMtu() - 4;
            int fragments = 0;
            while(true) {
                try {
                    offset = process.block.available();
                    // The loop ends once block has no bytes left.
                    if (offset == 0) {
                        break;
                    }

                    if (offset > block_size) {
                        offset = block_size;
                    }

                    writer.reset();
                    writer.writeByte(3);
                    process.block.copyTo(writer, offset);
                } catch (IOException ex) {
                    Log2.error(this.process + " sendBlock FRAGMENT creation " + ex, ex);
                    process.fail(act);
                    act.device.removeAction(act, true);
                    return;
                }

                // Each failure fails the process and then removes the action, since no
                // acknowledgement will follow.
                if (!act.sendPacket(writer, 1, true)) {
                    process.fail(act);
                    act.device.removeAction(act, true);
                    Log2.debug(this.process + " sendBlock FRAGMENT " + fragments + " failed");
                    return;
                }

                fragments++;
            }
            // After the last fragment, a one-byte command 4 commits the block.
            writer.reset();
            try {
                writer.writeByte(4);
                success = act.sendPacket(writer, 1, true);
            } catch (IOException ex) {
                Log2.error(this.process + " sendBlock COMMIT " + ex, ex);
                process.fail(act);
                act.device.removeAction(act, true);
                return;
            }

            if (!success) {
                process.fail(act);
                act.device.removeAction(act, true);
                Log2.debug(this.process + " sendBlock COMMIT failed");
            }
        } else {
            process.fail(act);
            act.device.removeAction(act, true);
            Log2.debug(this.process + " sendBlock BEGIN failed");
        }
    }

    public SendBlockTask(FirmwareUpdateProcess process, BtDevice device) {
        super(device);
        this.process = process;
    }
}
