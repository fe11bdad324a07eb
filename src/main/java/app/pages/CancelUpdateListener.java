package app.pages;

import android.content.DialogInterface;

/**
 * Cancel button while the changes are sent to the network: the update ends as failed.
 */
public final class CancelUpdateListener implements DialogInterface.OnClickListener {
    public final NetworkUpdater updater;

    public CancelUpdateListener(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        updater.onFailed();
    }
}
