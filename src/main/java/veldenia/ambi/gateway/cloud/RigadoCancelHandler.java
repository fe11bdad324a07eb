package veldenia.ambi.gateway.cloud;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;

/**
 * Cancel button of the Rigado connector's "no internet connection" alert: the callback hears
 * false.
 */
public final class RigadoCancelHandler implements DialogInterface.OnClickListener {
    public final BooleanCallback callback;

    public RigadoCancelHandler(BooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onResult(false);
    }
}
