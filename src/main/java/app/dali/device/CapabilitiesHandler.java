/*
 * Stores the first reply byte as PhilipsSrReader.capabilities, logs it in hex and closes the
 * loader; readSrEnergyCounters later tests the low two bits of this value.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.ErrorLog;

import java.util.Locale;

public final class CapabilitiesHandler implements Loader.LoadListener {
    public final PhilipsSrReader reader;

    public CapabilitiesHandler(PhilipsSrReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onLoaded(Loader l) {
        PhilipsSrReader r = this.reader;
        byte[] b = l.getData();
        // A missing or empty reply gives 0, so the later counter step reports n/a instead of
        // sending a request.
        if (b != null && b.length >= 1) {
            r.capabilities = b[0] & 0xFF;
        } else {
            r.capabilities = 0;
        }
        Log2.debug(String.valueOf(
                ErrorLog.newBuilder("Capabilities byte: ").append(String.format(Locale.US, "0x%02X", r.capabilities))));
        l.close();
    }
}
