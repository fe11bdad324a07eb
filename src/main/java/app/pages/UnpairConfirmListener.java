/*
 * After a positive result, starts unpairing a lamp only when the lamp is nearby and the unit's
 * controller reports admin rights. Lamps that are not nearby show a short toast, and users without
 * admin rights get the role screen. Otherwise a confirmation alert passes OK on to UnpairListener.
 */
package app.pages;

import android.widget.Toast;

import app.bluetooth.device.BooleanCallback;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class UnpairConfirmListener implements BooleanCallback {

   public final LampPage page;


   public UnpairConfirmListener(LampPage page) {
      this.page = page;
   }

   @Override
   public final void onResult(boolean result) {
      LampPage page = this.page;
      if (result) {
         if (page.isNearby()) {
            if (!page.unit.controller.isAdmin()) {
               RoleScreen.show(Casa.instance);
            } else {
               UiUtils.showAlert(Casa.instance, "startUnpair", R.string.msg_unpairLampNow, R.string.btn_ok,
                     new UnpairListener(page), R.string.btn_cancel, null);
            }
         } else {
            // 0 is the value of Toast.LENGTH_SHORT.
            Toast.makeText(Casa.instance, R.string.msg_unpairFailedNotNearby, 0).show();
         }
      }
   }
}
