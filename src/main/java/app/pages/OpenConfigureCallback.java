package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

/**
 * After the manager role check of "Configure drivers" on the network setup page: opens the nearby
 * devices page for this network, where each driver can be paired, replaced, updated or given
 * another profile.
 */
public final class OpenConfigureCallback implements BooleanCallback {
    public final NetworkSetupPage page;

    public OpenConfigureCallback(NetworkSetupPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        NetworkSetupPage page = this.page;
        if (granted) {
            Popover popover = Popover.newPopover(DevicePage.class.getName(), page.parentPopover, null, null);
            UI.openPage(popover, "DevicePage", true, true);
            ((DevicePage) popover).setPairingTarget(page.network, null);
        }
    }
}
