package app.pages;

import android.view.View;

import app.bluetooth.device.BooleanCallback;
import app.control.AccessRole;
import app.control.Unit;
import app.core.bluetooth.Device;

import veldenia.ambi.pages.UI;

/**
 * Tap on a controller gateway of OtherDevicesPage: once the manager role is granted, the
 * gateway's unit page opens. The row's tag is its DeviceViewHolder; other views are ignored.
 */
public final class DeviceClickListener implements View.OnClickListener, BooleanCallback {
    public final OtherDevicesPage page;
    /** The device of the row tapped last. */
    public Device device;

    public DeviceClickListener(OtherDevicesPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        DeviceViewHolder holder = DeviceViewHolder.fromView(view);
        if (holder == null || holder.device == null || page.gateway == null) {
            return;
        }
        device = holder.device;
        page.gateway.requestRole(AccessRole.RoleManager, this);
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted || device == null) {
            return;
        }
        Unit unit = device.getUnit();
        // Looked up again, so a unit that left the network opens nothing.
        unit = unit != null ? page.gateway.findUnitById(unit.deviceId) : null;
        if (unit != null) {
            Popover popover = Popover.newPopover(LampPage.class.getName(), page.parentPopover, null, null);
            UI.openPage(popover, "UnitPage", true, true);
            ((LampPage) popover).configure(unit, 2, null);
        }
    }
}
