/*
 * Result callback that clears the controller's needsResolve flag, then passes the result code to
 * onSyncResult, ignoring the result object.
 */
package app.control;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class NetworkResultCallback implements ResultCallback {
    public final Network2 controller;
    public NetworkResultCallback(final Network2 controller) {
        this.controller = controller;
    }

    @Override
    public final void onResult(final ResultCode code, final Object o) {
        final Network2 controller = this.controller;
        controller.needsResolve = false;
        controller.onSyncResult(code);
    }
}
