package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * Result of the login that GatewaySetupFragment.requirePassword asked for. On success the held
 * action runs; otherwise the login-failed alert is shown. Either way on the UI thread.
 */
public final class RunAfterPassword implements BooleanCallback {
    public final GatewaySetupFragment page;
    public final Runnable action;

    public RunAfterPassword(GatewaySetupFragment page, Runnable action) {
        this.page = page;
        this.action = action;
    }

    @Override
    public final void onResult(boolean success) {
        Casa.instance.runOnUiThread(() -> {
            if (success) {
                action.run();
            } else {
                UiUtils.dialogShown = false;
                UiUtils.showAlert(Casa.instance, "gatewayLoginFailed", R.string.msg_loginFailed, R.string.btn_ok, null, -1, null);
            }
        });
    }
}
