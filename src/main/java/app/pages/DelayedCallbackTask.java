/*
 * Runnable that reports true to the gateway setup page's successCallback if one is set, and
 * otherwise does nothing.
 */
package app.pages;

public final class DelayedCallbackTask implements Runnable {
    public final GatewaySetupFragment page;

    public DelayedCallbackTask(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        if(page.successCallback != null)
            page.successCallback.onResult(true);
    }
}
