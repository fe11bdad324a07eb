package lighting.core.device.cloud;

import app.cloud.request.ResponseCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.BitmapSource2;
import app.util.Log2;

import org.json.JSONObject;

/**
 * Reply to an image upload (POST network/&lt;id&gt;/image): the cloud's id for the image, the reply's
 * "id" or the reply text, replaces the local id, which marks the image as stored on the cloud. A
 * reply without an id fails with ResultFailed.
 */
public final class ImageUploadSuccess implements ResponseCallback {
    public final BitmapSource2 image;
    public final ResultCallback callback;

    public ImageUploadSuccess(BitmapSource2 image, ResultCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public final void onResult(int status, Object result) {
        BitmapSource2 image = this.image;
        ResultCallback callback = this.callback;
        String id;
        if (result instanceof JSONObject) {
            id = ((JSONObject) result).optString("id", null);
        } else if (result instanceof String) {
            id = ((String) result).trim();
        } else {
            id = null;
        }
        if (id == null || id.isEmpty()) {
            Log2.log("uploadImage: no image id in reply for " + image);
            if (callback != null) {
                callback.onResult(ResultCode.ResultFailed, null);
            }
            return;
        }
        image.setImageId(id);
        if (image.network != null) {
            image.network.markChanged();
        }
        if (callback != null) {
            callback.onResult(ResultCode.ResultOk, image);
        }
    }
}
