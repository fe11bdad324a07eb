package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of changing a user's role on the role page, on the UI thread: once the cloud has the new
 * role the page closes; otherwise the cloud failure message is shown and the page stays.
 */
public final class RoleChangeCallback implements ResultCallback {
    public final RolePageFragment page;

    public RoleChangeCallback(RolePageFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(final ResultCode resultCode, Object result) {
        final RolePageFragment page = this.page;
        Log2.debug(page + " role change " + resultCode);
        Casa.instance.runOnUiThread(() -> {
            if (resultCode == ResultCode.ResultOk) {
                new PageBackRunnable(page).run();
            } else {
                UiUtils.dialogShown = false;
                UiUtils.showAlert(Casa.instance, "ChangeRoleFailed", R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, null, -1, null);
            }
        });
    }
}
