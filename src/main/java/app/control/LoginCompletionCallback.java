package app.control;

import app.bluetooth.device.BooleanCallback;

/**
 * Handed to the gateway by requireLogin: once the gateway has run its login, the outcome goes on
 * to the caller's callback on the UI thread.
 */
public final class LoginCompletionCallback implements BooleanCallback {
    public final Network2 network;
    public final BooleanCallback callback;

    public LoginCompletionCallback(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onResult(boolean success) {
        network.notifyCallback(callback, success);
    }
}
