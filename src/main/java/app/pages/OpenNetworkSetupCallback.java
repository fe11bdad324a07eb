package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * After the manager role check of the network setup row of the More tab: opens the network's
 * setup page (as a child of the More tab on tablets). Without the role the More tab gets its
 * focus back.
 */
public final class OpenNetworkSetupCallback implements BooleanCallback {
    public final MoreFragment page;

    public OpenNetworkSetupCallback(MoreFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        MoreFragment page = this.page;
        if (granted) {
            Popover popover = Popover.newPopover(NetworkSetupPage.class.getName(), Casa.instance.isTablet() ? page : null, null, null);
            UI.openPage(popover, "NetworkSetupPage", !Casa.instance.isTablet(), true);
            NetworkSetupPage setupPage = (NetworkSetupPage) popover;
            setupPage.network = page.network;
            setupPage.canRefresh = true;
        } else {
            page.restoreFocus();
        }
    }
}
