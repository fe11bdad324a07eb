package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * Result of reloading the user profile from the sites page: the page is drawn again with the
 * sites the profile now has, on the UI thread. A failure is only logged.
 */
public final class ProfileRefreshCallback implements ResultCallback {
    public final SitesPage page;

    public ProfileRefreshCallback(SitesPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object result) {
        final SitesPage page = this.page;
        if (resultCode != ResultCode.ResultOk) {
            Log2.info(page + " profile refresh failed " + resultCode);
            return;
        }
        Casa.instance.runOnUiThread(() -> {
            if (page.isAdded()) {
                UiUtils.refreshFragment(page);
            }
        });
    }
}
