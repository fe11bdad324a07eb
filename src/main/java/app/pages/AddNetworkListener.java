package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * Result of checking the keys of the network FixtureSetupPage is adding to its site: with valid
 * keys the network is linked to the site; otherwise the page drops it and reports the failure.
 */
public final class AddNetworkListener implements BooleanCallback {
    public final FixtureSetupPage page;

    public AddNetworkListener(FixtureSetupPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean valid) {
        if (valid) {
            page.linkPendingNetwork();
        } else {
            Log2.log(page + " network keys invalid " + page.pendingNetwork);
            page.onResult(app.cloud.request.ResultCode.ResultFailed, null);
        }
    }
}
