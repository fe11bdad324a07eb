/*
 * Dialog button listener that clears UiUtils' static dialogShown flag and reloads the history
 * page's list.
 */
package app.pages;

import android.content.DialogInterface;

import app.util.UiUtils;

import java.util.Objects;

public final class NetworkHistoryDialogClickListener implements DialogInterface.OnClickListener {
    public final NetworkHistoryPage page;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NetworkHistoryPage page = this.page;
        Objects.requireNonNull(page);
        // The flag is cleared before loadHistory runs, whichever button was pressed.
        UiUtils.dialogShown = false;
        page.loadHistory();
    }

    public NetworkHistoryDialogClickListener(NetworkHistoryPage page) {
        this.page = page;
    }
}
