package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * Retry button of the password-reset result alert (PasswordResetCallback): sends the network's
 * password reset again (resetPasswordOnline), with the same callback.
 */
public final class UnitGridStyleAlt implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final BooleanCallback callback;

    public UnitGridStyleAlt(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        network.resetPasswordOnline(callback);
    }
}
