package lighting.core.device.cloud;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.request.ErrorCallback;
import app.cloud.request.ResultCallback;
import app.control.BitmapSource2;
import app.util.Log2;

/**
 * Failed image upload: logs the image, status and server error text, then reports the status
 * mapped to a ResultCode.
 */
public final class ImageUploadFailure implements ErrorCallback {
    public final BitmapSource2 image;
    public final ResultCallback callback;

    public ImageUploadFailure(BitmapSource2 image, ResultCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public final void onError(int statusCode, String error) {
        Log2.log("uploadImage failed: image=" + image + " status=" + statusCode + " error=" + error);
        if (callback != null) {
            // The value is always null on error.
            callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
        }
    }
}
