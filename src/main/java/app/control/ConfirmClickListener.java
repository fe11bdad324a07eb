/*
 * Dialog click handler that clears the shared UiUtils.dialogShown flag, then asks the Network2
 * controller to start a reset by email with the stored activity string and callback. Because the
 * parameter named dialog shadows the field, the field is reached as this.dialog.
 */
package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;

import app.util.UiUtils;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Network2 controller;
    public final String activity;
    public final BooleanCallback dialog;
    public ConfirmClickListener(final Network2 controller, final String activity, final BooleanCallback dialog) {
        this.controller = controller;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        UiUtils.dialogShown = false;
        controller.askForResetWithEmail(this.activity, this.dialog);
    }
}
