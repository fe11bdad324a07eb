package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Long press on a controller gateway of OtherDevicesPage: a menu offers to remove the gateway
 * unit from the network (RoleAdminClickListener, admin role first).
 */
public final class DeviceLongClickListener implements View.OnLongClickListener {
    public final OtherDevicesPage page;

    public DeviceLongClickListener(OtherDevicesPage page) {
        this.page = page;
    }

    @Override
    public final boolean onLongClick(View view) {
        DeviceViewHolder holder = DeviceViewHolder.fromView(view);
        if (holder == null || holder.device == null) {
            return false;
        }
        MenuDialog menu = MenuDialog.create(Casa.instance);
        menu.addItem(R.string.btn_remove, new RoleAdminClickListener(page, holder.device));
        menu.show(page, "GatewayMenu", view);
        return true;
    }
}
