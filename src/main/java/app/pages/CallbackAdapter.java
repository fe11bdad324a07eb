/*
 * Passes a boolean result on to the LampBlinker: success opens the rename dialog, and failure does
 * nothing.
 */
package app.pages;

import java.util.Objects;

import app.bluetooth.device.BooleanCallback;

public final class CallbackAdapter implements BooleanCallback {

    public final LampBlinker owner;

    @Override
    public void onResult(final boolean success) {
        final LampBlinker owner = this.owner;
        // A null owner throws even when the result is false.
        Objects.requireNonNull(owner);
        if (success)
            owner.showRenameDialog();
    }

    public CallbackAdapter(final LampBlinker owner) {
        this.owner = owner;
    }
}
