package app.pages;

import android.content.DialogInterface;

/**
 * OK button of the "failed to update with the cloud" dialog: the update ends as failed.
 */
public final class FailureDismissListener implements DialogInterface.OnClickListener {
    public final NetworkUpdater updater;

    public FailureDismissListener(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        updater.onFailed();
    }
}
