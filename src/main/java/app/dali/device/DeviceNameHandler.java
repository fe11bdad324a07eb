/*
 * Sets the reader's model name from the whole reply decoded as ASCII, logs the bytes in hex,
 * pushes the name to the device and the listener as "model", then closes the loader.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.UiUtils;
import app.util.ErrorLog;

import java.nio.charset.StandardCharsets;

public final class DeviceNameHandler implements Loader.LoadListener {
    public final PhilipsSrReader reader;

    public DeviceNameHandler(PhilipsSrReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onLoaded(Loader l) {
        PhilipsSrReader r = this.reader;
        byte[] data = l.getData();
        // A null or empty reply yields "-", so the device still receives a name.
        r.modelName = data == null || data.length < 1
                ? "-"
                : new String(data, 0, data.length, StandardCharsets.US_ASCII);
        ErrorLog.appendAndLog(ErrorLog.newBuilder("Device name bytes: ").append(UiUtils.toHex(data)).append(" = "), r.modelName);
        r.device.setModelName(r.modelName);
        DeviceListener l2 = r.listener;
        if (l2 != null) {
            l2.onDeviceValue(r.device, "model", r.modelName);
        }
        l.close();
    }
}
