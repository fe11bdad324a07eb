/*
 * Parses a reply of at least 10 bytes into starts (bytes 0–1), operating minutes (bytes 2–5) and
 * lamp minutes (bytes 6–9), and stores them on the reader.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;
import app.util.ErrorLog;

public final class Led1ResponseHandler implements Loader.LoadListener {
    public final PhilipsSrReader reader;

    public Led1ResponseHandler(PhilipsSrReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onLoaded(Loader l) {
        PhilipsSrReader r = this.reader;
        byte[] data = l.getData();
        Log2.debug(String.valueOf(ErrorLog.newBuilder("LED1 data: ").append(UiUtils.toHex(data))));
        // Close and flush happen only after a full record; a shorter reply leaves the loader as it
        // is.
        if (data.length >= 10) {
            int starts = (int) UiUtils.readUnsigned(data, 0, 2);
            int operationTimeMinutes = (int) UiUtils.readUnsigned(data, 2, 4);
            int lampTimeMinutes = (int) UiUtils.readUnsigned(data, 6, 4);

            r.putValue("system_starts", starts, null);
            r.putValue("operating_time", operationTimeMinutes, "System On Time");
            r.putValue("lamp_time", lampTimeMinutes, null);
            l.close();
            l.flush();
        }
    }
}
