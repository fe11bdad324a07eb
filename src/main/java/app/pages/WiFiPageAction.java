package app.pages;

import android.view.View;

import veldenia.ambi.pages.UI;

import app.recycler.ItemBinder;

public final class WiFiPageAction implements ItemBinder {
    public final GatewaySetupFragment page;

    public WiFiPageAction(GatewaySetupFragment gatewaySetupFragment) {
        this.page = gatewaySetupFragment;
    }

    @Override
    public final void bind(Object obj, View view) {
        GatewaySetupFragment page = this.page;
        Popover parent = page.parentPopover;
        Popover wifiPage = Popover.newPopover(NetworkMonitor.class.getName(), parent, null, null);
        // Opened under the setup page's popover. The gateway device is assigned only after
        // openPage returns, not before.
        UI.openPage(wifiPage, "RigadoWiFiPage", true, true);
        ((NetworkMonitor) wifiPage).gatewayStatus = page.networkConfig;
    }
}
