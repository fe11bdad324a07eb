package app.pages;

import android.content.DialogInterface;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * "Yes" on "cancel the upgrade?" of ExtendedUpgradePage: the running firmware update is
 * cancelled, the page's timer stopped and the page closed. Units already moved stay where they
 * are.
 */
public final class CancelConfirmCallback implements DialogInterface.OnClickListener {
    public final ExtendedUpgradePage page;

    public CancelConfirmCallback(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ExtendedUpgradePage page = this.page;
        Log2.log(page + " upgrade cancelled in state " + page.state);
        UiUtils.dialogShown = false;
        page.stopTimers();
        if (page.firmwareUpdate != null) {
            page.firmwareUpdate.cancel();
            page.firmwareUpdate = null;
        }
        page.pairingUnit = null;
        UiUtils.closePage(Casa.instance, page.parentPopover, page);
    }
}
