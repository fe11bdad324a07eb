/*
 * A shared no-op callback for cloud requests whose outcome needs no handling; each result and
 * source is discarded.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class IgnoreResultListener implements ResultCallback
{
    public static final IgnoreResultListener INSTANCE = new IgnoreResultListener();

    @Override
    public final void onResult(ResultCode resultCode, Object source)
    {
        // Result is ignored
    }
}
