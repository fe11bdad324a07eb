/*
 * On a true outcome, opens the unit page as SitePrivilegesPage, passing false for the third
 * argument on tablets and true elsewhere; on false, the More fragment restores its focus instead.
 */
package app.pages;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;

public final class PrivilegesCallback implements BooleanCallback {

   public final MoreFragment owner;
   public final UnitPage page;

   public PrivilegesCallback(MoreFragment page, UnitPage unitPage) {
      this.owner = page;
      this.page = unitPage;
   }

   @Override
   public final void onResult(final boolean result) {
      MoreFragment page = this.owner;
      UnitPage target = this.page;
      if(result) {
         UI.openPage(target, "SitePrivilegesPage", !Casa.instance.isTablet(), true);
      } else {
         page.restoreFocus();
      }
   }
}
