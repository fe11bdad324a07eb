package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of removing a user's access on UnitPage. On the UI thread the list is loaded again after
 * a success; a failure is shown for the site or the network.
 */
public final class DeleteCallback implements ResultCallback {
    public final UnitPage page;

    public DeleteCallback(UnitPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        Casa.instance.runOnUiThread(() -> {
            UnitPage page = this.page;
            if (code == ResultCode.ResultOk) {
                page.loadSiteAcl(null);
            } else {
                page.showAlert(page.site != null ? R.string.site_acl_delete_failed : R.string.network_acl_delete_failed);
            }
        });
    }
}
