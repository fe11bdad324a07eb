package app.pages;

import android.content.DialogInterface;

import app.control.Network2;

/**
 * Confirms disabling the gateway while this or another device is the gateway: the network's
 * token is cleared (access level 1, no gateway), the controller is reset and the page closes.
 */
public final class RemoveClickListener implements DialogInterface.OnClickListener {
    public final GatewaySelectionPage owner;

    public RemoveClickListener(GatewaySelectionPage page) {
        this.owner = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GatewaySelectionPage page = this.owner;
        Network2 network = page.network;
        network.setToken(null);
        network.controller.reset();
        page.refreshPage();
    }
}
