package lighting.core.device.cloud;

import app.cloud.request.ResponseCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Reply to the PUT of the full network export: reported as ResultOk with the parsed reply, which
 * SyncNetworkCallback reads.
 */
public final class SyncNetworkSuccess implements ResponseCallback {
    public final ResultCallback callback;

    public SyncNetworkSuccess(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onResult(int status, Object result) {
        if (callback != null) {
            callback.onResult(ResultCode.ResultOk, result);
        }
    }
}
