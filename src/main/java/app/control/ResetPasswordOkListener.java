package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * OK button of the password-reset result alert (PasswordResetCallback). A reset only sends an
 * e-mail; the login the caller waits for has not happened, so its callback hears false.
 */
public final class ResetPasswordOkListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final BooleanCallback callback;

    public ResetPasswordOkListener(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        network.notifyCallback(callback, false);
    }
}
