package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;

/**
 * Part of the {@link WirelessNetworksPage} class.
 */
public final class BooleanToggleHandler implements BooleanCallback {
    public final Unit network;

    /**
     * Only a true toggle disposes the unit. A false toggle is ignored, so switching off never
     * undoes an earlier dispose.
     */
    @Override
    public final void onResult(boolean toggle) {
        if (!toggle)
            return;

        network.dispose();
    }


    /**
     * Constructor just takes the network reference.
     * @param network Network reference.
     */
    public BooleanToggleHandler(Unit network) {
        this.network = network;
    }
}
