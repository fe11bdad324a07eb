/*
 * Runs when a network updater's key store sync finishes: logs it, then, if the update dialog is
 * still showing, dismisses it and reports success.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;
import app.util.UiUtils;

import java.util.Objects;

public final class KeyStoreSyncCallback implements BooleanCallback {
    public final NetworkUpdater owner;

    @Override
    public final void onResult(boolean result) {
        NetworkUpdater networkUpdater = this.owner;
        Objects.requireNonNull(networkUpdater);
        Log2.debug(networkUpdater + " keyStoreSynced");
        UiUtils.DialogHandle dialogHandle = networkUpdater.updateDialog;
        // The boolean result is not read; clearing the dialog handle also means a repeated call
        // does not call onSucceeded again.
        if (dialogHandle != null) {
            UiUtils.dismiss(dialogHandle);
            networkUpdater.updateDialog = null;
            networkUpdater.onSucceeded();
        }
    }

    public KeyStoreSyncCallback(NetworkUpdater owner) {
        this.owner = owner;
    }
}
