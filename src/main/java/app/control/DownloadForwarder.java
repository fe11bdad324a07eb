package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result of one image download started by downloadImages. Whatever the result, the loop goes on
 * with the next image; a failed image is skipped, not retried.
 */
public final class DownloadForwarder implements ResultCallback {
    public final Network2 owner;
    public final Network2 network;
    public final ResultCallback callback;

    public DownloadForwarder(Network2 owner, Network2 network, ResultCallback callback) {
        this.owner = owner;
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        owner.downloadImages(network, callback);
    }
}
