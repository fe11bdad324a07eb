package app.pages;

import app.cloud.request.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of the login sent from the settings page, on the UI thread. On success the page is drawn
 * again with the signed-in state; otherwise the login failure is shown.
 */
public final class SettingsResultTask implements Runnable {
    public final SettingsPage page;
    public final ResultCode resultCode;
    public final Object result;
    /** The e-mail the login was sent for. */
    public final String tag;

    public SettingsResultTask(SettingsPage page, ResultCode resultCode, Object result, String tag) {
        this.page = page;
        this.resultCode = resultCode;
        this.result = result;
        this.tag = tag;
    }

    @Override
    public final void run() {
        Log2.log(page + " login " + tag + " " + resultCode);
        if (resultCode == ResultCode.ResultOk) {
            if (page.isAdded()) {
                UiUtils.refreshFragment(page);
            }
        } else {
            UiUtils.dialogShown = false;
            page.showError(UiUtils.getString(Casa.instance, R.string.msg_loginFailed));
        }
    }
}
