package app.pages;

import android.content.DialogInterface;

import app.util.UiUtils;

/**
 * Closes an alert with nothing else to do, such as OK on the scan help. Stateless, so one shared
 * instance serves every caller.
 */
public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        dialog.dismiss();
    }
}
