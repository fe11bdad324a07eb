/*
 * Handles the result of a user-privileges delete request. It logs and refreshes the page on every
 * result, and shows an alert only for a failure whose requestCode is not -1.
 */
package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

public final class DeleteResultHandler implements ResultCallback {

    public final UserPrivilegesPage target;
    public final int requestCode;

    public DeleteResultHandler(UserPrivilegesPage target, int requestCode) {
        this.target = target;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        UserPrivilegesPage page = this.target;
        int requestCode = this.requestCode;

        Log2.log(page + " delete result=" + code);
        UiUtils.refreshFragment(page);

        if (code == ResultCode.ResultOk || requestCode == -1) {
            return;
        }

        // The shared UiUtils flag is cleared right before the alert is requested.
        UiUtils.dialogShown = false;

        UiUtils.showAlert(Casa.instance, "UserPrivilegesPageAlert", requestCode, R.string.btn_ok, null, -1, null);
    }
}
