/*
 * Disconnects or disposes a gateway unit after a positive result. The unit is looked up again by
 * id, and if it or its controller is missing nothing happens. Users without admin rights get the
 * role screen. A connected device is disconnected, with page index 2 set and the follow-up left to
 * GatewayDisconnectCallback. A device that is not connected has its unit disposed at once, and the
 * page switches its domain to the unit's network.
 */
package app.pages;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import app.control.Network2;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

public final class GatewayToggleListener implements BooleanCallback {
    public final GatewayListFragment2 page;
    public final Unit device;

    public GatewayToggleListener(GatewayListFragment2 page, Unit casaUnit) {
        this.page = page;
        this.device = casaUnit;
    }

    @Override
    public final void onResult(boolean result) {
        GatewayListFragment2 page = this.page;
        Unit device = this.device;
        if (result) {
            // The unit found in the page's current domain is used, not the instance captured when
            // this listener was created.
            Unit unit = page.domain.findUnitById(device.deviceId);
            if (unit != null) {
                Network2 network = unit.controller;
                if (network != null) {
                    if (!network.isAdmin()) {
                        RoleScreen.show(Casa.instance);
                    } else {
                        Device gatewayDevice = unit.getDevice();
                        // With no device, nothing happens and the page is not refreshed.
                        if (gatewayDevice != null) {
                            if (gatewayDevice.isConnected()) {
                                page.pageIndex = 2;
                                BluetoothConnector.disconnect(gatewayDevice, new GatewayDisconnectCallback(page, unit, network));
                            } else {
                                unit.dispose();
                                page.setDomain(network);
                            }
                            page.refreshContent();
                        }
                    }
                }
            }
        }
    }
}
