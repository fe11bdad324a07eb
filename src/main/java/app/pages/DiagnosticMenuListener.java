/*
 * Boolean callback that opens the diagnostic menu of a DALI device page. The boolean result is not
 * consulted. The menu appears only when both the given bus and the DALI device of the page's unit
 * report a ready adapter. It offers identify, clear-details and scan items, and the page is passed
 * to each item and to show.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import app.dali.device.DaliBus;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class DiagnosticMenuListener implements BooleanCallback {

    public final DaliDevicePage owner;

    public final DaliBus device;

    @Override
    public final void onResult(boolean result) {
        if (device != null && device.isAdapterReady()) {
            Unit unit = owner.unit;

            if (unit != null && unit.getDaliDevice() != null && owner.unit.getDaliDevice().isAdapterReady()) {
                MenuDialog menu = MenuDialog.create(Casa.instance);
                menu.addNamedItem(R.string.btn_identifyDevice, "Identify devices", owner);
                menu.addNamedItem(R.string.btn_clearMode, "Clear DALI details", owner);
                menu.addNamedItem(R.string.scan_devices, "Scan DALI devices", owner);
                menu.show(owner, "DiagnosticMenu", null);
            }
        }
    }

    public DiagnosticMenuListener(
            DaliDevicePage owner,
            DaliBus device
    ) {
        this.owner = owner;
        this.device = device;
    }
}
