package app.control;

import org.json.JSONObject;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

/**
 * Result of the PUT of the full network export in the sync stage. On ResultOk a JSONObject reply
 * is read: a reply that holds a whole network ("units") is the cloud's newer copy, which the
 * cloud keeps instead of an older export, and it replaces the local content; any other reply may
 * carry the cloud's "revision" of the stored copy. The role this sync ran with is kept in
 * lastSyncRole. The code then goes to onSyncResult, which goes on with the image download.
 */
public final class SyncNetworkCallback implements ResultCallback {
    public final Network2 network;

    public SyncNetworkCallback(Network2 network) {
        this.network = network;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        Network2 network = this.network;
        if (code == ResultCode.ResultOk) {
            if (value instanceof JSONObject) {
                JSONObject reply = (JSONObject) value;
                if (reply.has("units")) {
                    Log2.log(network + " syncNetwork: newer copy from the cloud, revision "
                            + reply.optInt("revision"));
                    network.loadFromJson(reply);
                    network.markChanged();
                } else if (reply.has("revision")) {
                    network.revision = reply.optInt("revision", network.revision);
                }
            }
            network.lastSyncRole = network.role;
        }
        network.onSyncResult(code);
    }
}
