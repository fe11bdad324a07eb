package app.pages;

import android.view.View;

import app.core.bluetooth.Device;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Long press on a controller gateway row: after a confirmation the gateway is removed from the
 * network (RoleAdminClickListener2 asks for the admin role, GatewayToggleListener removes it).
 */
public final class GatewayListAction implements View.OnLongClickListener {
    public final GatewayListFragment2 fragment;

    public GatewayListAction(GatewayListFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(final View view) {
        if (!(view.getTag() instanceof DeviceViewHolder)) {
            return false;
        }
        final Device device = ((DeviceViewHolder) view.getTag()).device;
        fragment.showConfirmDialog(UiUtils.getString(Casa.instance, R.string.rigado_remove_title),
                UiUtils.getString(Casa.instance, R.string.rigado_remove_description), null,
                (dialog, which) -> new RoleAdminClickListener2(fragment, device).onClick(view));
        return true;
    }
}
