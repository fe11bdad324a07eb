/*
 * Click handler that, when the captured device has a unit, sends an admin-role request through the
 * fragment along with a new GatewayToggleListener for that unit. A null device or null unit makes
 * the click do nothing.
 */
package app.pages;

import android.view.View;

import app.control.AccessRole;
import app.control.Unit;
import app.core.bluetooth.Device;

public final class RoleAdminClickListener2 implements View.OnClickListener {

    public final GatewayListFragment2 owner;
    public final Device item;

    public RoleAdminClickListener2(GatewayListFragment2 owner, Device item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        Unit device = null;
        if (item != null)
            device = item.getUnit();
        if (device != null)
            owner.sendRequest(AccessRole.RoleAdmin, new GatewayToggleListener(owner, device));
    }

}
