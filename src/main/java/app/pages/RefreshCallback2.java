/*
 * On a true outcome, applies the delayed target's scene to its host after the target's delay,
 * unless the host is closed. Mode 0 first looks the scene up again by networkIndex in the current
 * network and keeps the old scene when there is no current network; other modes use the stored
 * scene. A false outcome does nothing.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;

public final class RefreshCallback2
   implements BooleanCallback {
   public final DelayedTarget owner;
   public final int mode;
   public final Casa activity;
   public final int networkIndex;

   public RefreshCallback2(DelayedTarget delayedTarget, int i, Casa casa, int i2) {
      this.owner = delayedTarget;
      this.mode = i;
      this.activity = casa;
      this.networkIndex = i2;
   }

   @Override
   public final void onResult(final boolean result) {
      DelayedTarget delayedTarget = this.owner;
      int i = this.mode;
      Casa casa = this.activity;
      int i2 = this.networkIndex;
      if(result) {
         if(i == 0) {
            Network2 network = casa.domain.currentNetwork;
            // If findSceneById returns null, scene becomes null and the apply below is skipped.
            delayedTarget.scene = network != null?network.findSceneById(i2):delayedTarget.scene;
         }

         if(delayedTarget.scene != null && !delayedTarget.host.isClosed()) {
            DelayedTarget.apply(delayedTarget.scene, delayedTarget.host, delayedTarget.getDelay());
         }
      }

   }
}
