/*
 * When run, shows an alert keyed "InvalidDeviceForEvo" with a pair-to-select title, a
 * device-not-fit message and a single OK button.
 */
package app.pages;

import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class InvalidDeviceRunnable implements Runnable {
   public final DevicePage page;

   @Override
   public final void run() {
      UiUtils.showAlert(
         Casa.instance, "InvalidDeviceForEvo", R.string.btn_pairToSelect, R.string.msg_deviceNotFitForEvolution, R.string.btn_ok, null, -1, null
      );
   }

   public InvalidDeviceRunnable(DevicePage page) {
      this.page = page;
   }
}
