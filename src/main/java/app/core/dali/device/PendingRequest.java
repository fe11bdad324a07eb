package app.core.dali.device;

import app.bluetooth.device.Loader;
import app.dali.device.DaliBus;
import app.dali.device.DaliDevice;
import app.util.Log2;

/**
 * The request that a DALI device (or a page working on it) has on the device's bus. A new read
 * is queued on the bus and kept here; close takes the kept request off the bus.
 */
public class PendingRequest {
    public final DaliDevice device;
    public Loader request;

    public PendingRequest(DaliDevice device) {
        this.device = device;
    }

    /**
     * Queues a new request on the device's bus: sequential ones run right after the active
     * request, others at the end. listener hears when it is done.
     */
    public Loader startRead(boolean sequential, Loader.LoadListener listener) {
        DaliBus bus = device.bus;
        Loader l = bus.submitRequest(sequential, listener);
        attach(l, false);
        return l;
    }

    /**
     * Keeps l as the device's request; with closeOther a different request kept before is taken
     * off the bus first.
     */
    public void attach(Loader l, boolean closeOther) {
        if (closeOther && request != null && request != l) {
            close();
        }
        request = l;
    }

    /** Takes the kept request off the bus (cancelled if it is running). */
    public void close() {
        Loader l = request;
        request = null;
        DaliBus bus = device != null ? device.bus : null;
        if (l != null && bus != null) {
            Log2.debug("DALI: close request " + l + " of " + device);
            bus.finishRequest(l, false);
        }
    }
}
