/*
 * Item binder that opens AboutPage over the gateway page's parent and points it at the
 * "gatewayDisclaimer" section.
 */
package app.pages;

import android.view.View;

import veldenia.ambi.pages.UI;

import app.recycler.ItemBinder;

public final class OpenDisclaimerListener implements ItemBinder {
    public final GatewayPage page;

    public OpenDisclaimerListener(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void bind(Object obj, View view) {
        Popover parent = page.parentPopover;
        Popover fragment = Popover.newPopover(AboutPage.class.getName(), parent, null, null);
        // The section is assigned after openPage, on the same popover cast to AboutPage.
        UI.openPage(fragment, "AboutPage", true, true);
        ((AboutPage) fragment).section = "gatewayDisclaimer";
    }
}
