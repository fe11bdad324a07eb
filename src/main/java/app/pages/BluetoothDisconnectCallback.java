/*
 * Handles a boolean outcome for a pairing page: a false outcome disconnects the page's current
 * device, if it has one, and a true outcome does nothing.
 */
package app.pages;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;

public final class BluetoothDisconnectCallback implements BooleanCallback {

   public final PairingPage owner;

   public BluetoothDisconnectCallback(PairingPage pairingPage) {
      this.owner = pairingPage;
   }

   @Override
   public final void onResult(final boolean result) {
      PairingPage page = this.owner;
      if(!result) {
         // The device is read from the page when the result arrives, not when this callback was
         // built.
         Device connector = page.device;
         if(connector != null) {
            BluetoothConnector.disconnect(connector, 60, null);
         }
      }

   }
}
