package app.pages;

import android.content.DialogInterface;

import app.control.Network2;

/**
 * Confirms disabling the gateway on the gateway list while this or another device is the
 * gateway: the token is cleared (access level 1), the controller reset and the list rebuilt.
 */
public final class RoleListener implements DialogInterface.OnClickListener {
    public final GatewayListFragment page;

    public RoleListener(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GatewayListFragment page = this.page;
        Network2 network = page.domain;
        network.setToken(null);
        network.controller.reset();
        page.reloadData();
    }
}
