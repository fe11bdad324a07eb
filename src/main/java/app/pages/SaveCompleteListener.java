/*
 * On a successful save, clears canRefresh, redraws the details and moves the network to its next
 * generation; failure does nothing.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

public final class SaveCompleteListener implements BooleanCallback {
    public final NetworkSetupPage page;

    @Override
    public final void onResult(boolean result) {
        if (result) {
            this.page.canRefresh = false;
            this.page.refreshDetails();
            this.page.network.nextGeneration();
        }
    }

    public SaveCompleteListener(NetworkSetupPage page) {
        this.page = page;
    }
}
