package app.pages;

import app.control.ChangeCallback;

public final class RefreshCallback implements ChangeCallback {

    public final GatewaySetupFragment owner;

    public RefreshCallback(GatewaySetupFragment fragment) {
        owner = fragment;
    }

    /**
     * Reconfigures the gateway whatever the outcome; success is ignored.
     */
    @Override
    public final void onChanged(boolean success) {
        owner.configureGateway();
    }
}
