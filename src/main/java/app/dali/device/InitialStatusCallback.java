package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

/**
 * Answer to the query that opens a scan, sent to all gear without a short address (FD FF): an
 * answer, or a framing error from several answers at once, means such gear is on the bus, kept
 * as the bus's "unaddressed_gear" property. The reply is then dropped so the status query that
 * follows on the same request reads only its own.
 */
public final class InitialStatusCallback implements Loader.LoadListener {
    public final MemoryReadController session;

    public InitialStatusCallback(MemoryReadController session) {
        this.session = session;
    }

    @Override
    public final void onLoaded(Loader l) {
        MemoryReadController session = this.session;
        DaliBus bus = session.bus;
        // 0 = answer, 2 = framing error (several answers); 1 = no answer.
        boolean found = (l.status & 1) == 0;
        Log2.debug("DALI unaddressed gear: " + (found ? "yes" : "no") + " (status " + l.status + ")");
        if (bus != null) {
            bus.setProperty(found ? Boolean.TRUE : null, "unaddressed_gear");
            DeviceListener listener = session.callback;
            if (listener != null && session.currentDevice != null) {
                listener.onDeviceValue(session.currentDevice, "unaddressed_gear", found);
            }
        }
        l.close();
        l.flush();
    }
}
