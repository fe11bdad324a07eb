package app.pages;

import android.view.View;

import app.control.AccessRole;
import app.recycler.ItemBinder;

/**
 * "This device" row of the gateway list: with the manager role GatewayChoiceListener opens the
 * page that makes this phone the network's gateway (GatewayPage2), or the gateway disclaimer when
 * this phone already is the gateway.
 */
public final class ThisDeviceClickHandler implements ItemBinder {
    public final GatewayListFragment page;

    public ThisDeviceClickHandler(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void bind(Object item, View view) {
        page.sendRequest(AccessRole.RoleManager, new GatewayChoiceListener(page));
    }
}
