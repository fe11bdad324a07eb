package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * Cancel button of the login-failed alert (LoginCallback): the login is given up and the caller's
 * callback hears false.
 */
public final class CancelLoginClickListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final BooleanCallback callback;

    public CancelLoginClickListener(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        network.notifyCallback(callback, false);
    }
}
