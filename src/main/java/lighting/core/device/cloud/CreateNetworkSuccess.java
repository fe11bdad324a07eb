package lighting.core.device.cloud;

import app.cloud.request.ResponseCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Network2;
import app.util.Log2;

import org.json.JSONObject;

/**
 * Reply to creating the network on the cloud (POST network). The reply's "id" becomes the
 * network's cloud id, its "session" the network session used by the following requests of the
 * sync, and its "revision", when present, the cloud's revision of the stored copy. A reply without
 * an id fails with ResultFailed.
 */
public final class CreateNetworkSuccess implements ResponseCallback {
    public final Network2 network;
    public final ResultCallback callback;

    public CreateNetworkSuccess(Network2 network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onResult(int status, Object result) {
        Network2 network = this.network;
        ResultCallback callback = this.callback;
        String id = result instanceof JSONObject ? ((JSONObject) result).optString("id", null) : null;
        if (id == null || id.isEmpty()) {
            Log2.log("createNetwork: no network id in reply for " + network);
            if (callback != null) {
                callback.onResult(ResultCode.ResultFailed, null);
            }
            return;
        }
        JSONObject reply = (JSONObject) result;
        network.networkId = id;
        String session = reply.optString("session", null);
        if (session != null) {
            network.setSession(session);
        }
        network.revision = reply.optInt("revision", network.revision);
        network.markChanged();
        Log2.log("createNetwork OK: " + network);
        if (callback != null) {
            callback.onResult(ResultCode.ResultOk, network);
        }
    }
}
