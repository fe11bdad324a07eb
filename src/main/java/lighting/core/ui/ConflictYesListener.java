package lighting.core.ui;

import android.content.DialogInterface;

import app.util.UiUtils;

/**
 * "Yes" of the conflict alert: keep this app's configuration.
 */
public final class ConflictYesListener implements DialogInterface.OnClickListener {
    public final ConflictPage page;

    public ConflictYesListener(ConflictPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UiUtils.dialogShown = false;
        page.onYes();
    }
}
