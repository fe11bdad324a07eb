package app.pages;

import android.view.View;

import app.control.AccessRole;
import app.control.Network2;
import app.recycler.ItemBinder;

import veldenia.ambi.ui.Casa;

/**
 * "This device" row of the gateway list: makes this phone the network's gateway. From disabled
 * it is applied at once; when another device or a dedicated gateway holds the role, the manager
 * role is checked and the user confirms first. Nothing happens when this device already is the
 * gateway.
 */
public final class ThisDeviceClickHandler implements ItemBinder {
    public final GatewayListFragment page;

    public ThisDeviceClickHandler(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void bind(Object item, View view) {
        GatewayListFragment page = this.page;
        switch (page.selectedGateway) {
            case 1:
                apply();
                return;
            case 2:
            case 4:
                page.sendRequest(AccessRole.RoleManager, new RoleCallback(page, (dialog, which) -> apply()));
                return;
            default:
                return;
        }
    }

    /**
     * Same steps as GatewaySelectionPage.applyGatewayChange: the domain's token and this
     * device's name make this phone the gateway.
     */
    public final void apply() {
        Network2 network = this.page.domain;
        network.setToken(network.domain.token);
        network.setDeviceName(Casa.instance.getDeviceName());
        network.controller.reset();
        network.controller.setExternalBridgeEnabled(network.externalBridgeEnabled);
        this.page.reloadData();
    }
}
