package veldenia.ambi.gateway.cloud;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;

/**
 * Cancel button of the "no internet connection" alert: the callback hears false.
 */
public final class NoNetworkCancelHandler implements DialogInterface.OnClickListener {
    public final BooleanCallback callback;

    public NoNetworkCancelHandler(BooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onResult(false);
    }
}
