package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result of the network login (POST network/&lt;id&gt;/session) in the sync's login stage. The code
 * goes to onSyncResult: ResultOk goes on with the image upload, Unauthorized and Forbidden are
 * handled there as a failed login.
 */
public final class LoginNetworkCallback implements ResultCallback {
    public final Network2 network;

    public LoginNetworkCallback(Network2 network) {
        this.network = network;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        network.onSyncResult(code);
    }
}
