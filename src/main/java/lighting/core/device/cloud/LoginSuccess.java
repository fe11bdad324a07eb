package lighting.core.device.cloud;

import app.cloud.request.ResponseCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.AccessRole;
import app.control.Network2;
import app.util.Log2;

import org.json.JSONObject;

/**
 * Reply to the network login (POST network/&lt;id&gt;/session). The reply's "session" becomes the
 * network session, "role" (an AccessRole ordinal) the role the password grants and "keyID" the key
 * the password belongs to (extended firmware); a missing role or key keeps the current one. The
 * pending relogin is done. A reply without a session fails with ResultFailed.
 */
public final class LoginSuccess implements ResponseCallback {
    public final Network2 network;
    public final ResultCallback callback;

    public LoginSuccess(Network2 network, ResultCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onResult(int status, Object result) {
        Network2 network = this.network;
        ResultCallback callback = this.callback;
        String session = result instanceof JSONObject ? ((JSONObject) result).optString("session", null) : null;
        if (session == null || session.isEmpty()) {
            Log2.log("login: no session in reply for " + network);
            if (callback != null) {
                callback.onResult(ResultCode.ResultFailed, null);
            }
            return;
        }
        JSONObject reply = (JSONObject) result;
        network.setSession(session);
        network.role = AccessRole.fromOrdinal(reply.optInt("role", network.role.ordinal()));
        network.keyId = reply.optInt("keyID", network.keyId);
        network.needsRelogin = false;
        network.markChanged();
        Log2.log("login OK: " + network);
        if (callback != null) {
            callback.onResult(ResultCode.ResultOk, reply);
        }
    }
}
