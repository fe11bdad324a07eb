/*
 * Logs the reply and status bytes of the bank header read, then moves the controller to state 4
 * whatever the read's outcome.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;

public final class MembankHeadsHandler implements Loader.LoadListener {
    public final MemoryReadController manager;

    public MembankHeadsHandler(MemoryReadController manager) {
        this.manager = manager;
    }

    @Override
    public final void onLoaded(Loader l) {
        MemoryReadController manager = this.manager;

        Log2.debug("MB heads read: " + UiUtils.toHex(l.getData()) + " ~ read status: " + UiUtils.toHex(l.getStatusBytes()));
        manager.setState(4);
    }
}
