/*
 * Dialog button handler that always reports false to the wrapped callback, whichever dialog or
 * button triggered it.
 */
package app.pages;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;

public final class CancelClickListener implements DialogInterface.OnClickListener {

    public final BooleanCallback callback;

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        callback.onResult(false);
    }

    public CancelClickListener(final BooleanCallback callback) {
        this.callback = callback;
    }
}
