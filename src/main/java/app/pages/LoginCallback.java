package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

/**
 * Result of the login from UserPage's form. On success the page shows the signed-in profile;
 * otherwise it shows the login-failed alert. Either way on the UI thread.
 */
public final class LoginCallback implements ResultCallback {
    public final UserPage page;

    public LoginCallback(UserPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        UserPage page = this.page;
        Casa.instance.runOnUiThread(() -> {
            if (code == ResultCode.ResultOk) {
                page.setUser(Casa.instance.domain.profile, false);
                page.restoreNavigation();
            } else {
                page.showError(R.string.msg_loginFailed);
            }
        });
    }
}
