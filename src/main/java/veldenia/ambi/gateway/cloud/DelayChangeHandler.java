package veldenia.ambi.gateway.cloud;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.BitmapSource2;
import app.util.Log2;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reply to CloudConnector.downloadImage (GET image/&lt;id&gt;): the image as uploaded, a 16-byte IV
 * followed by the AES-CBC ciphertext under the network's visitorKey. The decrypted PNG becomes the
 * image's data and the callback gets ResultOk with the image; a reply that does not decrypt fails
 * with ResultFailed. Other codes are passed on.
 */
public final class DelayChangeHandler implements ResultCallback {
    public final BitmapSource2 image;
    public final ResultCallback callback;

    public DelayChangeHandler(BitmapSource2 image, ResultCallback callback) {
        this.image = image;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode code, Object value) {
        if (code != ResultCode.ResultOk) {
            callback.onResult(code, null);
            return;
        }
        byte[] data = value instanceof byte[] ? (byte[]) value : null;
        byte[] key = image.network != null ? image.network.visitorKey : null;
        byte[] plain = null;
        if (data != null && data.length > 16 && key != null) {
            try {
                // PKCS5 padding is the same as the PKCS7 padding of the upload for AES's 16-byte
                // blocks, and every provider knows it.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
                plain = cipher.doFinal(data, 16, data.length - 16);
            } catch (Exception exception) {
                Log2.error("decrypt image " + image + " failed: " + exception, exception);
            }
        }
        if (plain == null) {
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }
        image.setData(plain);
        callback.onResult(ResultCode.ResultOk, image);
    }
}
