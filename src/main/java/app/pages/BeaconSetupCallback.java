/*
 * Opens a beacon setup page when the question this callback answers is accepted, and does nothing
 * when it is rejected. The new popover is parented to the owner's parent popover, and it is
 * configured with the owner's network only after it has been opened.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

public final class BeaconSetupCallback implements BooleanCallback {
    public final NetworkSetupPage owner;

    public BeaconSetupCallback(NetworkSetupPage owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean accepted) {
        NetworkSetupPage page = this.owner;
        if (accepted) {
            Popover parentPopover = page.parentPopover;
            Popover popover = Popover.newPopover(BeaconSetupPage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "BeaconSetupPage", true, true);
            ((BeaconSetupPage) popover).configure(page.network, null);
        }
    }
}
