package app.core.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

import java.util.Locale;

/**
 * Logs how the change of a DALI short address (possibly a swap through a free address) ended;
 * the devices' addresses are updated by the request's completion steps.
 */
public final class AddressSwapListener implements Loader.LoadListener {
    public final int oldAddress;
    public final int newAddress;

    public AddressSwapListener(int oldAddress, int newAddress) {
        this.oldAddress = oldAddress;
        this.newAddress = newAddress;
    }

    @Override
    public final void onLoaded(Loader request) {
        boolean success = request != null && request.success;
        Log2.debug(String.format(Locale.US, "DALI address change A%d -> A%d: %s", oldAddress, newAddress,
                success ? "done" : "failed"));
    }
}
