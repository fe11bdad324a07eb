package app.pages;

import android.view.View;

import app.recycler.ItemBinder;

import veldenia.ambi.pages.UI;

/**
 * The gateway row of the gateway settings: opens the choice of gateway mode for the page's
 * network.
 */
public final class GatewaySelectionHandler implements ItemBinder {
    public final GatewayPage page;

    public GatewaySelectionHandler(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void bind(Object item, View view) {
        GatewayPage page = this.page;
        GatewaySelectionPage selection = (GatewaySelectionPage) Popover.newPopover(GatewaySelectionPage.class.getName(),
                page.parentPopover, null, null);
        UI.openPage(selection, "GatewaySelectionPage", true, true);
        // The network is handed over after openPage, as the other gateway pages get theirs.
        selection.network = page.domain;
    }
}
