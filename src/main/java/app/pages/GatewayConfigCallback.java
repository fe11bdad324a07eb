package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;

/**
 * Result of writing a Wi-Fi network into the gateway's network configuration (WifiRetryTask).
 * Either way the Wi-Fi page reads the gateway's status again; a failure is shown first, and a
 * refused password (403) is asked for again.
 */
public final class GatewayConfigCallback implements ResultCallback {
    public final NetworkMonitor monitor;

    public GatewayConfigCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        if (code == ResultCode.ResultOk) {
            monitor.reload();
        } else if (code == ResultCode.ResultForbidden && monitor.passwordCallback != null) {
            // The gateway refused the Wi-Fi password.
            monitor.passwordCallback.onWrongPassword();
        } else {
            Log2.log(monitor + " gateway Wi-Fi configuration failed: " + code + " " + result);
            monitor.onConfigFailed();
        }
    }
}
