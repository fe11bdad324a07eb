package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

/**
 * Result of releasing the old gateway token in the cloud after this device took over the
 * gateway. A failure is only logged; the page contents are rebuilt either way.
 */
public final class NetworkResetCallback implements ResultCallback {
    public final GatewayPage2 page;

    public NetworkResetCallback(GatewayPage2 page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        if (resultCode != ResultCode.ResultOk) {
            Log2.info(this.page + " releaseNetwork failed " + resultCode);
        }
        this.page.refreshContent();
    }
}
