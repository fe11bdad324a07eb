package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result of one image upload in the sync's upload stage. The code goes to onSyncResult: ResultOk
 * continues with the next image, any other code ends the cycle as Network2 decides.
 */
public final class UploadImageCallback implements ResultCallback {
    public final Network2 network;

    public UploadImageCallback(Network2 network) {
        this.network = network;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        network.onSyncResult(code);
    }
}
