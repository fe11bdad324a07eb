/*
 * On click, asks the page's gateway network for the admin role for the device's unit and reports
 * the outcome to a BluetoothResultCallback built for the page and unit.
 */
package app.pages;

import android.view.View;

import app.core.bluetooth.Device;
import app.control.AccessRole;
import app.control.Unit;
import app.control.Network2;

public final class RoleAdminClickListener implements View.OnClickListener
{
    public final Device device;
    public final OtherDevicesPage page;

    public RoleAdminClickListener(OtherDevicesPage page, Device device)
    {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onClick(View view)
    {
        OtherDevicesPage page = this.page;
        Device d = this.device;

        // A null device, or one without a unit, makes the click do nothing.
        Unit u = d != null ? d.getUnit() : null;
        if (u != null)
        {
            AccessRole r = AccessRole.RoleAdmin;
            BluetoothResultCallback callback = new BluetoothResultCallback(page, u);
            Network2 n = page.gateway;
            // Without a network id no request is made and the callback gets false at once.
            if (n.networkId != null)
            {
                n.requestRole(r, callback);
            }
            else
            {
                callback.onResult(false);
            }
        }
    }
}
