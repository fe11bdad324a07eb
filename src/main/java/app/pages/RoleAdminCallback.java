package app.pages;

import android.graphics.Rect;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import app.core.bluetooth.Device;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * After the admin role check of a lamp cell's delete button in edit mode: opens the unpair page
 * for the lamp's device, anchored at the cell, as the device list does.
 */
public final class RoleAdminCallback implements BooleanCallback {
    public final UnitView view;

    public RoleAdminCallback(UnitView view) {
        this.view = view;
    }

    @Override
    public final void onResult(boolean granted) {
        UnitView view = this.view;
        Unit unit = view.unit;
        if (!granted || unit == null) {
            return;
        }
        Device device = unit.getOrCreateDevice();
        if (device == null) {
            return;
        }
        Rect size = Popover.createRect(320, 440);
        Popover popover = Popover.newPopover(UnpairPage.class.getName(), view.getParentPage(), view.rootView, size);
        UI.openPage(popover, "unpairPage", true, true);
        UnpairPage page = (UnpairPage) popover;
        page.device = device;
        page.bluetoothConnector = Casa.instance.bluetoothConnector;
    }
}
