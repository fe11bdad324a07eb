/*
 * Dialog click handler that passes its stored callback to the model's notifyCallback with false,
 * whichever button was pressed; the button index is ignored.
 */
package app.control;

import android.content.DialogInterface;

import app.bluetooth.device.BooleanCallback;

public final class OperationClickListener implements DialogInterface.OnClickListener {
    public final Network2 model;
    public final BooleanCallback operation;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        model.notifyCallback(operation, false);
    }

    public OperationClickListener(Network2 model, BooleanCallback operation) {
        this.model = model;
        this.operation = operation;
    }
}
