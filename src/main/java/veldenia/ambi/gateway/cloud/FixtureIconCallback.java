package veldenia.ambi.gateway.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.FixtureInfo;

/**
 * Reply to CloudConnector.loadFixtureIcon (GET fixture/&lt;id&gt;/icon): the image data becomes the
 * fixture's icon and the domain's listeners hear event 34 (fixture info changed). The callback, if
 * any, gets the code and the fixture; data that is no image fails with ResultFailed.
 */
public final class FixtureIconCallback implements ResultCallback {
    public final FixtureInfo fixture;
    public final ResultCallback callback;

    public FixtureIconCallback(FixtureInfo fixture, ResultCallback callback) {
        this.fixture = fixture;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode code, Object value) {
        if (code == ResultCode.ResultOk) {
            byte[] data = value instanceof byte[] ? (byte[]) value : null;
            Bitmap icon = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (icon != null) {
                fixture.icon = icon;
                if (fixture.casa != null && fixture.casa.domain != null) {
                    fixture.casa.domain.dispatch(34, fixture);
                }
            } else {
                code = ResultCode.ResultFailed;
            }
        }
        if (callback != null) {
            callback.onResult(code, fixture);
        }
    }
}
