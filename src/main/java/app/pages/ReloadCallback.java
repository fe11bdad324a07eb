/*
 * Ignores the boolean outcome: each result makes the site role controller request the stored
 * device's status and then schedule a refresh, in that order.
 */
package app.pages;

import app.core.pages.SiteRoleController;
import app.dali.device.DaliDevice;
import app.bluetooth.device.BooleanCallback;

public final class ReloadCallback implements BooleanCallback {
   public final SiteRoleController page;
   public final DaliDevice role;

   public ReloadCallback(SiteRoleController daliDeviceFragment, DaliDevice daliDevice) {
      this.page = daliDeviceFragment;
      this.role = daliDevice;
   }

   @Override
   public final void onResult(final boolean result) {
      SiteRoleController page = this.page;
      page.requestStatus(this.role);
      page.scheduleRefresh();
   }
}
