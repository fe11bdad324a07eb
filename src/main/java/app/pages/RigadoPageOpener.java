package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

public final class RigadoPageOpener implements BooleanCallback
{
    public final GatewayListFragment host;

    public RigadoPageOpener(GatewayListFragment host)
    {
        this.host = host;
    }

    @Override
    public final void onResult(boolean result)
    {
        GatewayListFragment host = this.host;
        if (result)
        {
            // The network is handed over after openPage, so the setup page is created before it
            // receives the network.
            GatewaySetupFragment page = (GatewaySetupFragment) Popover.newPopover(GatewaySetupFragment.class.getName(), host.parentPopover,
                    null, null);
            UI.openPage(page, "RigadoPage", true, true);
            page.setDomain(host.domain);
        }
    }
}
