/*
 * Result callback that ignores every result code and value. Since it holds no state, one shared
 * static instance serves all callers.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result handler that ignores the result
 */
public final class NoOpCallback implements ResultCallback {

    /** Shared instance */
    public static final NoOpCallback INSTANCE;

    static {
        INSTANCE = new NoOpCallback();
    }

    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        int counter = NetworkSetupPage.INSTANCE_ID_UNUSED;
    }
}
