/*
 * Boolean callback that writes the network page's fields into its network, whatever the result.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

public final class GatewayRefreshCallback implements BooleanCallback {
    public final NetworkPage page;

    @Override
    public final void onResult(boolean result) {
        this.page.applyFieldsToNetwork();
    }

    public GatewayRefreshCallback(NetworkPage page) {
        this.page = page;
    }
}
