/*
 * Decodes a diagnostics memory bank reply for the owning reader. It stores the raw bank on the
 * reader's device and emits a title line. It then publishes each value only when the reply is long
 * enough and the raw value is below its cutoff, which skips the two highest values of each field
 * width. The lamp status part goes to parseLampStatus.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.BaseBus;
import app.util.UiUtils;

/**
 * Parses the device diagnostics memory bank (DT52).
 */
public final class DiagnosticsCallback implements Loader.ByteCallback {
    public final Dali2DeviceReader owner;

    public DiagnosticsCallback(Dali2DeviceReader owner) {
        this.owner = owner;
    }

    @Override
    public final void onBytes(byte[] data) {
        Dali2DeviceReader own = owner;
        BaseBus device = own.device;
        if (device.setField(data, DaliDevice.headerFor(205))) {
            device.setMode(true);
        }

        DeviceListener listener = own.listener;
        if (listener != null) {
            listener.onDeviceText(own.device, "_MB205_title", "", "Device diagnostics (DT52):");
        }

        if (data == null || data.length == 0) {
            return;
        }

        // len is the last valid index: a 15-byte reply gives len 14, enough for output_power_p at
        // index 14 but not for temperature at 27.
        int len = 0 + data.length - 1;
        if (len >= 7) {
            long val = UiUtils.readUnsigned(data, 4, 4);
            if (val < 4294967294L) {
                own.putValue("operating_time", val, null);
            }
        }

        if (len >= 10) {
            long val = UiUtils.readUnsigned(data, 8, 3);
            if (val < 16777214L) {
                own.putValue("system_starts", val, null);
            }
        }

        if (len >= 12) {
            long val = UiUtils.readUnsigned(data, 11, 2);
            if (val < 65534L) {
                // Stored as a tenth of the raw value; raw 2300 becomes 230.0.
                own.putValue("input_voltage", val * 0.1d, null);
            }
        }

        if (len >= 14) {
            long val = UiUtils.readUnsigned(data, 14, 1);
            if (val < 254L) {
                own.putValue("output_power_p", val / 100.0d, null);
            }
        }

        // Zero is excluded as well; raw 85 is stored as 25.0.
        if (len >= 27) {
            long val = UiUtils.readUnsigned(data, 27, 1);
            if (val > 0L && val < 254L) {
                own.putValue("temperature", val - 60.0d, null);
            }
        }

        if (len >= 28) {
            long val = UiUtils.readUnsigned(data, 28, 1);
            if (val < 254L) {
                own.putValue("output_current_p", val / 100.0d, null);
            }
        }

        own.parseLampStatus(false, 0, len, 15, 6, data);
    }
}
