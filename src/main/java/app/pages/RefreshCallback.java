/*
 * Ignores the result value and always asks the owning gateway setup fragment to configure the
 * gateway, whether the preceding step succeeded or failed.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

public final class RefreshCallback implements BooleanCallback {

    public final GatewaySetupFragment owner;

    public RefreshCallback(GatewaySetupFragment fragment) {
        owner = fragment;
    }

    @Override
    public final void onResult(boolean success) {
        owner.configureGateway();
    }
}
