package app.pages;

import veldenia.ambi.pages.UI;

import app.bluetooth.device.BooleanCallback;

public final class GatewayChoiceListener implements BooleanCallback {

    public final GatewayListFragment owner;

    /**
     * Only a true result acts. A type 3 gateway opens AboutPage at its gateway disclaimer section.
     * Any other type opens GatewayPage2 for this gateway. The section or gateway is set after
     * openPage.
     */
    @Override
    public final void onResult(boolean result) {
        GatewayListFragment owner = this.owner;
        if (result) {
            if (owner.selectedGateway == 3) {
                Popover parent = owner.parentPopover;
                Popover page = Popover.newPopover(AboutPage.class.getName(), parent, null, null);
                UI.openPage(page, "AboutPage", true, true);
                ((AboutPage) page).section = "gatewayDisclaimer";
            } else {
                Popover parent = owner.parentPopover;
                Popover page = Popover.newPopover(GatewayPage2.class.getName(), parent, null, null);
                UI.openPage(page, "GatewayPage", true, true);
                ((GatewayPage2) page).setDomain(owner.domain);
            }
        }
    }

    public GatewayChoiceListener(GatewayListFragment gatewayListFragment) {
        owner = gatewayListFragment;
    }

}
