/*
 * Boolean callback for a gateway list fragment that, on true, opens a GatewayPage as a child of
 * the fragment's parent popover and hands it the fragment's domain; false does nothing.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

import java.util.Objects;

public final class GatewayPageOpener implements BooleanCallback {
    public final GatewayListFragment2 page;

    public GatewayPageOpener(GatewayListFragment2 gatewayListFragment2) {
        this.page = gatewayListFragment2;
    }

    @Override
    public final void onResult(boolean result) {
        GatewayListFragment2 gatewayListFragment2 = this.page;
        Objects.requireNonNull(gatewayListFragment2);
        if (result) {
            Popover parentPopover = gatewayListFragment2.parentPopover;
            String str = UI.previousNetworkName;
            // The cast below relies on newPopover building the GatewayPage class named here, and
            // the domain is given only after openPage has run.
            Popover popover = Popover.newPopover(GatewayPage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "GatewayPage", true, true);
            ((GatewayPage) popover).setDomain(gatewayListFragment2.domain);
        }
    }
}
