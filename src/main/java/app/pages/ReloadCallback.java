package app.pages;

import app.dali.device.DaliDevice;
import app.bluetooth.device.BooleanCallback;

public final class ReloadCallback implements BooleanCallback {
   public final DaliDeviceFragment page;
   public final DaliDevice role;

   public ReloadCallback(DaliDeviceFragment daliDeviceFragment, DaliDevice daliDevice) {
      this.page = daliDeviceFragment;
      this.role = daliDevice;
   }

   /**
    * Runs whatever the result: device status is requested again, then the view is reloaded.
    */
   @Override
   public final void onResult(final boolean z) {
      DaliDeviceFragment page = this.page;
      page.requestDeviceStatus(this.role);
      page.reloadView();
   }
}
