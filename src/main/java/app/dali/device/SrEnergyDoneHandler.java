package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

/**
 * Last step of a Philips SR energy read: the read counts as done when values came in; the
 * request's own completion then reports it.
 */
public final class SrEnergyDoneHandler implements Loader.LoadListener {
    public final PhilipsSrReader reader;

    public SrEnergyDoneHandler(PhilipsSrReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onLoaded(Loader l) {
        PhilipsSrReader r = this.reader;
        r.done = r.updated;
        Log2.debug("SR energy read done on " + r.device + (r.updated ? "" : " (no values)"));
    }
}
