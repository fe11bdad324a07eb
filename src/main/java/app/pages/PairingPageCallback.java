/*
 * On a true result, opens a new PairingPage popover above the setup page's parent popover. The new
 * page is set up with the setup page's network. A false result does nothing.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import veldenia.ambi.pages.UI;

public final class PairingPageCallback implements BooleanCallback {

    public final NetworkSetupPage owner;

    public PairingPageCallback(NetworkSetupPage page) {
        owner = page;
    }

    @Override
    public final void onResult(boolean result) {
        NetworkSetupPage page = owner;
        if (result) {
            Popover base = page.parentPopover;
            String key = UI.previousNetworkName;
            Popover dst = Popover.newPopover(PairingPage.class.getName(), base, null, null);
            UI.openPage(dst, "PairingPage", true, true);
            ((PairingPage) dst).setup(page.network, null);
        }
    }
}
