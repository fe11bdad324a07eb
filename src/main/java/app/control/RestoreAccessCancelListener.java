package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;

/**
 * Cancel button of the restore-access alert that requestRole shows on extended-firmware
 * networks: the requested role is not used and the callback hears false.
 */
public final class RestoreAccessCancelListener implements DialogInterface.OnClickListener {
    public final Network2 network;
    public final BooleanCallback callback;

    public RestoreAccessCancelListener(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        network.notifyCallback(callback, false);
    }
}
