/*
 * Handles the reply to a status query during a memory read session. Failed or framing-error
 * replies are retried while retries remain. The answer is then recorded on the current device
 * (addressed, offline, status byte, group bits) and sent to the listener. Finally the session
 * advances to the next address or the scan ends.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;

/**
 * Listener for device status.
 */
public final class StatusCallback implements Loader.LoadListener {
    public final MemoryReadController owner;

    public StatusCallback(MemoryReadController owner) {
        this.owner = owner;
    }

    @Override
    public final void onLoaded(Loader request) {
        MemoryReadController controller = this.owner;
        if (request == null) {
            return;
        }
        boolean success = request.success;
        int flags = request.flags;
        // Value 2 in flags marks a framing error. Each retry uses up one from retryLimit and runs
        // again through RetryStatusTask after 300. Once no retries remain, the reply is handled as
        // it is.
        boolean framingError = (flags & 2) != 0;
        if (!success || framingError) {
            Log2.debug("DALI I/O failed (" + controller.retryLimit + "), framingErr: " + framingError);
            int retries = controller.retryLimit;
            if (retries > 0) {
                controller.retryLimit = retries - 1;
                UiUtils.postDelayed(controller.bus.host.unit.getCasa(), new RetryStatusTask(controller), 300);
                return;
            }
        }

        DaliDevice device = controller.currentDevice;
        int nextState = 3;
        if (device != null) {
            if (!request.success) {
                Log2.debug(controller + ":onStatusResponse:unexpected no success");
            }
            int status = request.flags;
            boolean noAnswer = status == 1;
            byte[] data;
            // flags 0 is an answer: the device is addressed and online, and its payload is kept. 1
            // is no answer and marks the device offline, as does the framing bit. Any other value
            // drops the data without touching the offline flag.
            if ((status & 2) == 0) {
                if (status == 0) {
                    controller.currentDevice.setAddressed(true);
                    controller.currentDevice.setOffline(false);
                    controller.lastProcessed = controller.currentAddress;
                    data = request.getPayload();
                } else {
                    if (noAnswer) {
                        controller.currentDevice.setOffline(true);
                    }
                    data = null;
                }
            } else {
                controller.currentDevice.setOffline(true);
                data = null;
            }

            // Only the first payload byte becomes the status; without payload the status is
            // cleared.
            if (data != null && data.length >= 1) {
                byte[] statusByte = {data[0]};
                DaliDevice dev = controller.currentDevice;
                dev.status = statusByte;
                dev.putProperty(UiUtils.toHex(statusByte), "status");
            } else {
                controller.currentDevice.setStatus(null);
            }

            DeviceListener listener = controller.callback;
            if (listener != null) {
                DaliDevice dev = controller.currentDevice;
                listener.onDeviceValue(dev, "status", dev.status);
            }

            if (data != null && data.length >= 3) {
                // group bits: low byte first
                int groups = (data[2] & 0xff) << 8 | (data[1] & 0xff);
                controller.currentDevice.setGroups(groups);
                DeviceListener groupListener = controller.callback;
                if (groupListener != null) {
                    DaliDevice dev = controller.currentDevice;
                    groupListener.onDeviceValue(dev, "groups", dev.getGroups());
                }
            }
        }

        // The scan continues when errors are ignored or the reply succeeded with flags 0 or 1;
        // otherwise the next state is 7.
        if (controller.ignoreErrors || success && flags <= 1) {
            int address;
            // No answer at or beyond addressLimit ends the scan early, counting only the addresses
            // before it.
            if (flags == 1 && (address = controller.currentAddress) >= controller.addressLimit) {
                controller.lastProcessed = address - 1;
                DeviceListener listener = controller.callback;
                if (listener != null) {
                    listener.onDeviceDone(controller.currentDevice);
                }
                controller.finishScan(controller.firstAddress);
                return;
            }
            int current = controller.currentAddress;
            // Reaching lastAddress ends the scan; both finishScan paths return before setState.
            if (current >= controller.lastAddress) {
                controller.finishScan(controller.firstAddress);
                return;
            }
            controller.selectAddress(controller.currentAddress = current + 1);
        } else {
            nextState = 7;
        }
        controller.setState(nextState);
    }
}
