/*
 * Closes the loader once the unlock step finishes. If the step succeeded and the reader's
 * retryCount is below 2, it queues the energy counter read again on the same loader.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

public final class Mb68UnlockHandler implements Loader.LoadListener {
    public final PhilipsSrReader reader;

    public Mb68UnlockHandler(PhilipsSrReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onLoaded(Loader loader) {
        PhilipsSrReader r = this.reader;

        Log2.debug("MB68 should be unlocked now");
        loader.close();
        if (loader.success && r.retryCount < 2) {
            r.readSrEnergyCounters(loader);
        }
    }
}
