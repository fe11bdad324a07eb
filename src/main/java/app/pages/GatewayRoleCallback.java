package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import app.core.bluetooth.Device;

import veldenia.ambi.pages.UI;

/**
 * A controller gateway row was picked and the manager role granted: the gateway's unit page
 * opens.
 */
public final class GatewayRoleCallback implements BooleanCallback {
    public final GatewayListFragment2 screen;
    public final Device gateway;

    public GatewayRoleCallback(GatewayListFragment2 screen, Device gateway) {
        this.screen = screen;
        this.gateway = gateway;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        Unit unit = gateway.getUnit();
        // Looked up again, so a unit that left the network opens nothing.
        unit = unit != null && screen.domain != null ? screen.domain.findUnitById(unit.deviceId) : null;
        if (unit != null) {
            Popover popover = Popover.newPopover(LampPage.class.getName(), screen.parentPopover, null, null);
            UI.openPage(popover, "UnitPage", true, true);
            ((LampPage) popover).configure(unit, 2, null);
        }
    }
}
