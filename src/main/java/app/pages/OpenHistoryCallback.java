package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

/**
 * After the admin role check of the history row of the network setup page: opens the network's
 * backups and snapshots.
 */
public final class OpenHistoryCallback implements BooleanCallback {
    public final NetworkSetupPage page;

    public OpenHistoryCallback(NetworkSetupPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        NetworkSetupPage page = this.page;
        if (granted) {
            Popover popover = Popover.newPopover(NetworkHistoryPage.class.getName(), page.parentPopover, null, null);
            UI.openPage(popover, "NetworkHistoryPage", true, true);
            ((NetworkHistoryPage) popover).network = page.network;
        }
    }
}
