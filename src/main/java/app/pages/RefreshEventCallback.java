/*
 * Restarts gateway setup on the fragment whenever a cloud result arrives, whatever its result code
 * or data, failures included.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

public final class RefreshEventCallback implements ResultCallback
{
    public final GatewaySetupFragment page;

    public RefreshEventCallback(GatewaySetupFragment page)
    {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object data)
    {
        this.page.startGatewaySetup();
    }
}
