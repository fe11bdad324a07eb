package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

/**
 * Result of removing the dedicated gateway device when this device takes over as gateway. Once
 * the old gateway is removed, the page applies this device as the gateway.
 */
public final class NetworkRemovalCallback implements ResultCallback {
    public final GatewaySelectionPage page;

    public NetworkRemovalCallback(GatewaySelectionPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        if (resultCode == ResultCode.ResultOk) {
            this.page.applyGatewayChange();
        } else {
            Log2.info(this.page + " gateway removal failed " + resultCode);
        }
    }
}
