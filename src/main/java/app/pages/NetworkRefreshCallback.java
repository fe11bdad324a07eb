package app.pages;

import app.bluetooth.device.BooleanCallback;

/**
 * After the manager role check of the refresh row of the network setup page: sends the network's
 * configuration to its lamps again. The row is disabled and shows the progress until the page is
 * opened again.
 */
public final class NetworkRefreshCallback implements BooleanCallback {
    public final NetworkSetupPage page;

    public NetworkRefreshCallback(NetworkSetupPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        NetworkSetupPage page = this.page;
        if (granted && page.network != null) {
            page.canRefresh = false;
            page.network.controller.refresh();
            page.refreshDetails();
        }
    }
}
