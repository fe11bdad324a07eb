/*
 * Completes a network selection. Success opens the captured network through the UI with true as
 * the second argument. Failure only sets the UI's networkPageOpened flag back to false.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import veldenia.ambi.pages.UI;

public final class SelectNetworkCallback implements BooleanCallback {

    public final UI ui;
    public final Network2 network;

    public SelectNetworkCallback(UI ui, Network2 network) {
        this.ui = ui;
        this.network = network;
    }

    @Override
    public final void onResult(boolean result) {
        UI ui = this.ui;
        Network2 n = network;
        if (result) {
            ui.openNetwork(n, true);
        } else {
            ui.networkPageOpened = false;
        }
    }
}
