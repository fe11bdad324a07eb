package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * Retry button of the login-failed alert (LoginCallback): asks again for the e-mail and password,
 * with the e-mail of the failed attempt filled in. The caller's callback goes along.
 */
public final class RetryLoginClickListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final String email;
    public final BooleanCallback callback;

    public RetryLoginClickListener(Network2 network, String email, BooleanCallback callback) {
        this.network = network;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        network.askForEmailAndPassword(email, callback);
    }
}
