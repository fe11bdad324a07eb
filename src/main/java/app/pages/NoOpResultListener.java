/*
 * Shared, stateless cloud result callback for requests whose outcome is not needed.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class NoOpResultListener implements ResultCallback {
    /**
     * One shared instance serves every caller.
     */
    public static final NoOpResultListener INSTANCE = new NoOpResultListener();

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        // The result is ignored.
    }
}
