package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of saving the profile on the account page, on the UI thread: the page closes once the
 * cloud has the changes; otherwise the failure is shown and the form stays.
 */
public final class UserModifyCallback implements ResultCallback {
    public final UserPage page;

    public UserModifyCallback(UserPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(final ResultCode resultCode, Object result) {
        final UserPage page = this.page;
        Casa.instance.runOnUiThread(() -> {
            if (resultCode == ResultCode.ResultOk) {
                page.edited = false;
                UiUtils.closePage(Casa.instance, page.parentPopover, page);
            } else {
                page.showError(R.string.user_modify_failed);
            }
        });
    }
}
