/*
 * Dialog button listener that, whichever button was pressed, sets the network's tint to 1.0 when a
 * network was given and then reports true to the callback.
 */
package app.pages;

import android.content.DialogInterface;

import app.control.Network2;
import app.bluetooth.device.BooleanCallback;

public final class ConfirmClickListener4 implements DialogInterface.OnClickListener {
    public final BooleanCallback callback;
    public final Network2 network;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Network2 network2 = this.network;
        BooleanCallback booleanCallback = this.callback;
        // A null network only skips the tint change; the callback still receives true.
        if (network2 != null) {
            network2.setTint(1.0f);
        }
        booleanCallback.onResult(true);
    }

    public ConfirmClickListener4(Network2 network, BooleanCallback callback) {
        this.network = network;
        this.callback = callback;
    }
}
