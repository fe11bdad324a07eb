package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

import java.util.ArrayList;

/**
 * After the admin role check of the upgrade row of the network setup page: opens the upgrade of
 * a regular network's protocol and firmware, at its first step, as the More tab does.
 */
public final class OpenUpgradeCallback implements BooleanCallback {
    public final NetworkSetupPage page;

    public OpenUpgradeCallback(NetworkSetupPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        NetworkSetupPage page = this.page;
        if (granted) {
            Popover popover = Popover.newPopover(NetworkUpgradePage.class.getName(), page.parentPopover, null, Popover.createRect(400, 600));
            UI.openPage(popover, "NetworkUpgradePage", true, true);
            NetworkUpgradePage upgrade = (NetworkUpgradePage) popover;
            upgrade.network = page.network;
            upgrade.upgradeState = 1;
            upgrade.fixtures = new ArrayList<>();
            upgrade.batterySwitches = new ArrayList<>();
        }
    }
}
