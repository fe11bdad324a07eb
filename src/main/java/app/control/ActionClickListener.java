/*
 * Dialog button handler that, for any button index, asks the Network2 controller to reset the
 * password online, handing it the stored BooleanCallback.
 */
package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final Network2 controller;
    public final BooleanCallback dialogButton;
    public ActionClickListener(final Network2 controller, final BooleanCallback dialogButton) {
        this.controller = controller;
        this.dialogButton = dialogButton;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        controller.resetPasswordOnline(dialogButton);
    }
}
