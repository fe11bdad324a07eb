package lighting.core.ui;

import android.content.DialogInterface;

import app.util.UiUtils;

/**
 * "No" of the conflict alert: the conflict stays and the role request ends with false.
 */
public final class ConflictNoListener implements DialogInterface.OnClickListener {
    public final ConflictPage page;

    public ConflictNoListener(ConflictPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        page.onNo();
    }
}
