package app.pages;

import android.text.TextUtils;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.control.NetworkStatus;

public final class NetworkLoadedCallback implements BooleanCallback {
    public final GatewayFragmentBase owner;
    public final BooleanCallback callback;

    public NetworkLoadedCallback(GatewayFragmentBase owner, BooleanCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onResult(boolean b) {
        Network2 network;
        boolean ready;
        // Ready only when the change succeeded, the network is loaded and networkId is non-empty.
        // In every other case false is reported.
        if (b && (network = owner.domain).status == NetworkStatus.NetworkStatusLoaded) {
            ready = !TextUtils.isEmpty(network.networkId);
        } else {
            ready = false;
        }
        callback.onResult(ready);
    }
}
