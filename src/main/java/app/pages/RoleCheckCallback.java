package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.FixtureType;
import app.control.Network2;
import app.control.Unit;

import veldenia.ambi.pages.UI;

/**
 * After the manager role check of a lamp cell's double tap: opens the lamp's page. The lamp is
 * looked up again by its id; when it is gone, the grid is rebuilt instead. The page section
 * follows the kind of unit (1 lamp, 2 switch, 3 sensor, 4 gateway).
 */
public final class RoleCheckCallback implements BooleanCallback {
    public final UnitView view;
    public final Network2 network;
    public final int deviceId;
    public final FullScreenPage gridPage;
    public final Popover parentPage;

    public RoleCheckCallback(UnitView view, Network2 network, int deviceId, FullScreenPage gridPage, Popover parentPage) {
        this.view = view;
        this.network = network;
        this.deviceId = deviceId;
        this.gridPage = gridPage;
        this.parentPage = parentPage;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        Unit unit = network.findUnitById(deviceId);
        if (unit == null) {
            if (gridPage != null) {
                gridPage.reloadContent();
            }
            return;
        }
        int pageMode;
        if (unit.fixtureType.isGateway()) {
            pageMode = 4;
        } else if (unit.isSwitchLike()) {
            pageMode = 2;
        } else if (unit.fixtureType.type == FixtureType.FixtureTypeBatterySensor) {
            pageMode = 3;
        } else {
            pageMode = 1;
        }
        Popover popover = Popover.newPopover(LampPage.class.getName(), parentPage, null, null);
        UI.openPage(popover, "UnitPage", true, true);
        ((LampPage) popover).configure(unit, pageMode, null);
    }
}
