/*
 * Dismisses the wrapped NetworkUpdater for any dialog button, whatever index is passed.
 */
package app.pages;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public final NetworkUpdater dialog;

    public DismissClickListener(NetworkUpdater updater) {
        this.dialog = updater;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialog.dismiss();
    }
}
