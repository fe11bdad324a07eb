package lighting.core.device.cloud;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Network2;
import app.util.Log2;

import org.json.JSONObject;

/**
 * Reply to resolving the network by its uuid (GET network/uuid/&lt;uuid&gt;). A JSONObject reply holds
 * the network's identity ("id", "uuid", "name", "type", "grade", "hueMAC"), which the network takes
 * over and saves. Other codes are passed on with null; an OK reply that is no object fails with
 * ResultFailed.
 */
public final class ResolveNetworkHandler implements ResultCallback {
    public final Network2 network;
    public final ResultCallback callback;

    public ResolveNetworkHandler(Network2 network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        Network2 network = this.network;
        ResultCallback callback = this.callback;
        if (code != ResultCode.ResultOk) {
            callback.onResult(code, null);
            return;
        }
        if (!(value instanceof JSONObject)) {
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }
        network.loadIdentity((JSONObject) value, false);
        network.markChanged();
        Log2.log("resolveNetworkByUUID OK: " + network);
        callback.onResult(ResultCode.ResultOk, network);
    }
}
