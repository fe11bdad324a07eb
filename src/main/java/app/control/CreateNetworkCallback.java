package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result of creating the network on the cloud (POST network) in the sync's login stage. The code
 * goes to onSyncResult, which goes on with the image upload on ResultOk.
 */
public final class CreateNetworkCallback implements ResultCallback {
    public final Network2 network;

    public CreateNetworkCallback(Network2 network) {
        this.network = network;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        network.onSyncResult(code);
    }
}
