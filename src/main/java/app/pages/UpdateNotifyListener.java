package app.pages;

import android.content.DialogInterface;

import app.control.Network2;

import veldenia.ambi.pages.UI;

import java.util.ArrayList;

/**
 * "Update firmware" button of the reminder that a firmware update is available for the network:
 * opens the firmware upgrade page for that network, as the More tab does.
 */
public final class UpdateNotifyListener implements DialogInterface.OnClickListener {
    public final UI page;
    public final Network2 network;

    public UpdateNotifyListener(UI page, Network2 network) {
        this.page = page;
        this.network = network;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Popover popover = Popover.newPopover(NetworkUpgradePage.class.getName(), null, null, null);
        UI.openPage(popover, "NetworkUpgradePage", true, true);
        NetworkUpgradePage upgrade = (NetworkUpgradePage) popover;
        upgrade.network = network;
        upgrade.upgradeState = 1;
        upgrade.fixtures = new ArrayList<>();
        upgrade.batterySwitches = new ArrayList<>();
    }
}
