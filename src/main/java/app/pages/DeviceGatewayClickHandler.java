package app.pages;

import android.view.View;

import app.control.AccessRole;
import app.recycler.ItemBinder;

/**
 * The dedicated gateway option of the gateway list: with the manager role the setup page of a
 * dedicated gateway opens (RigadoPageOpener).
 */
public final class DeviceGatewayClickHandler implements ItemBinder {
    public final GatewayListFragment page;

    public DeviceGatewayClickHandler(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void bind(Object item, View view) {
        page.sendRequest(AccessRole.RoleManager, new RigadoPageOpener(page));
    }
}
