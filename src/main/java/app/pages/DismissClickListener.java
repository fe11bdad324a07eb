package app.pages;

import android.content.DialogInterface;

/**
 * Dialog button handler that dismisses the updater whichever button was pressed.
 */
public final /* synthetic */ class DismissClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ NetworkUpdater dialog;

    public /* synthetic */ DismissClickListener(NetworkUpdater updater) {
        this.dialog = updater;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }
}
