package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * OK button of the restore-access alert that requestRole shows on extended-firmware networks. The
 * user already holds the requested role (requestRole checked it), so confirming goes on with it:
 * the callback hears true.
 */
public final class RestoreAccessClickListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final BooleanCallback callback;

    public RestoreAccessClickListener(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        network.notifyCallback(callback, true);
    }
}
