/*
 * Opens a new gateway setup popover under the selection page's parent popover each time an item is
 * bound, then hands the page the selection page's network.
 */
package app.pages;

import android.view.View;

import app.recycler.ItemBinder;

import veldenia.ambi.pages.UI;

public final class RigadoItemClickListener implements ItemBinder
{
    public final GatewaySelectionPage host;

    public RigadoItemClickListener(GatewaySelectionPage host)
    {
        this.host = host;
    }

    @Override
    public final void bind(Object item, View view)
    {
        GatewaySelectionPage host = this.host;
        GatewaySetupFragment page = (GatewaySetupFragment) Popover.newPopover(GatewaySetupFragment.class.getName(), host.parentPopover,
                null, null);
        UI.openPage(page, "RigadoPage", true, true);
        // setDomain comes after openPage, so the setup page already exists and is open when it
        // receives the network.
        page.setDomain(host.network);
    }
}
