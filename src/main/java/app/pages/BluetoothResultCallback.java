/*
 * Handles the answer to a prompt about removing a unit from an OtherDevicesPage, acting only when
 * allowed and when the unit still has a controller. If the network's security options block
 * unpairing, it opens the role screen. Otherwise a connected device is disconnected with a
 * UnitRemovalCallback, while an unconnected one is disposed at once and the gateway is set again.
 */
package app.pages;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;
import app.control.Unit;
import app.control.Network2;

public final class BluetoothResultCallback implements BooleanCallback {
   public final OtherDevicesPage page;
   public final Unit unit;

   @Override
   public final void onResult(boolean allowed) {
      OtherDevicesPage page = this.page;
      Unit unit = this.unit;
      if (allowed) {
         // Looks the unit up again by id in the page's gateway. If the gateway no longer holds it,
         // nothing happens.
         Unit current = page.gateway.findUnitById(unit.deviceId);
         if (current != null) {
            Network2 network = current.controller;
            if (network != null) {
               if (!network.getSecurityOptions().allowUnpair) {
                  RoleScreen.show(Casa.instance);
               } else {
                  Device device = current.getDevice();
                  if (device != null) {
                     if (device.isConnected()) {
                        BluetoothConnector.disconnect(device, new UnitRemovalCallback(page, current, network));
                     } else {
                        current.dispose();
                        page.setGateway(network);
                     }

                     // Runs after either branch, but only when the unit had a device.
                     page.refreshList();
                  }
               }
            }
         }
      }
   }

   public BluetoothResultCallback(OtherDevicesPage page, Unit unit) {
      this.page = page;
      this.unit = unit;
   }
}
