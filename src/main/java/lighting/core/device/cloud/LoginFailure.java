package lighting.core.device.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.request.ErrorCallback;
import app.cloud.request.ResultCallback;
import app.control.Network2;
import app.util.Log2;

/**
 * Failed network login (POST network/&lt;id&gt;/session). A rejected password (401 or 403) is
 * forgotten, so the sync does not log in with it again; the status is then reported mapped to a
 * ResultCode.
 */
public final class LoginFailure implements ErrorCallback {
    public final Network2 network;
    public final ResultCallback callback;

    public LoginFailure(Network2 network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onError(int statusCode, String error) {
        Network2 network = this.network;
        ResultCallback callback = this.callback;
        Log2.log("login failed to network " + network.networkId + ": status=" + statusCode + " error=" + error);
        if (statusCode == 401 || statusCode == 403) {
            network.loginPassword = null;
            network.markChanged();
        }
        if (callback != null) {
            // The value is always null on error.
            callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
        }
    }
}
