package app.pages;

import android.content.DialogInterface;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.control.KeyList;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

/**
 * Takes a change of a network's settings, and of its key list, to the cloud and to the network.
 * It starts with a connection check (getConnection) that runs a CloudSyncListener: the caller's
 * callback applies its changes, a new key list (scanResult) is committed, the network is synced
 * with the cloud and, when changes must reach units over Bluetooth (pending), they are sent. Each
 * step shows its message in one dialog at a time (updateDialog). The completion callback hears
 * true once the update is through, or false when it failed or was cancelled.
 */
public final class NetworkUpdater {
    public final Network2 device;
    /** Hears true before the key list is committed and the sync runs; may be null. */
    public final BooleanCallback callback;
    /** The new key list, null when the keys did not change. */
    public final KeyList scanResult;
    /** Hears the outcome of the whole update; may be null. */
    public final BooleanCallback completion;
    /** Set when the changes must also be sent to units over Bluetooth. */
    public boolean pending;
    public UiUtils.DialogHandle updateDialog;

    public NetworkUpdater(Network2 device, BooleanCallback callback, KeyList scanResult,
            BooleanCallback completion) {
        this.device = device;
        this.callback = callback;
        this.scanResult = scanResult;
        this.completion = completion;
    }

    public Casa activity() {
        return device.domain.casa;
    }

    /**
     * The cloud connection whose check starts the update.
     */
    public CloudConnector getConnection() {
        return device.domain.cloudConnector;
    }

    /**
     * Replaces the shown dialog by one with the message; a button id of -1 is left out and both
     * buttons use the listener. With progress the dialog shows a spinner. It cannot be cancelled
     * by tapping outside.
     */
    public void showDialog(int messageId, int positiveId, int negativeId, boolean progress,
            DialogInterface.OnClickListener listener) {
        Casa casa = activity();
        UiUtils.dismiss(updateDialog);
        AlertDialog.Builder builder = UiUtils.createDialogBuilder(casa, -1, null, messageId, null,
                positiveId, listener, negativeId, listener);
        if (progress) {
            builder.setView(new ProgressBar(casa));
        }
        // One tag per message, so the next step's dialog is not taken for the one closing.
        updateDialog = UiUtils.showDialog(casa, "NetworkUpdater" + messageId, builder, false);
    }

    /**
     * Closes the dialog; nobody is told.
     */
    public void dismiss() {
        UiUtils.dismiss(updateDialog);
        updateDialog = null;
    }

    public void onSucceeded() {
        Log2.debug(this + " succeeded");
        dismiss();
        if (completion != null) {
            completion.onResult(true);
        }
    }

    public void onFailed() {
        Log2.debug(this + " failed");
        dismiss();
        if (completion != null) {
            completion.onResult(false);
        }
    }

    @Override
    public String toString() {
        return "NetworkUpdater(" + device.name + ")";
    }
}
