/*
 * When allowed, opens an ExtendedUpgradePage under the setup page's parent popover and seeds it
 * from the setup page's network. It clears the page's unit list, sets state to 1 and zeroes both
 * counters. It then walks the network's units once, collecting the ones that need an upgrade and
 * counting them.
 */
package app.pages;

import veldenia.ambi.pages.UI;

import app.bluetooth.device.BooleanCallback;
import app.control.Unit;

import java.util.ArrayList;

public final class ExtendedUpgradeCallback implements BooleanCallback {
   public final NetworkSetupPage page;

   @Override
   public final void onResult(boolean allowed) {
      NetworkSetupPage page = this.page;
      if (allowed) {
         Popover parent = page.parentPopover;
         String networkName = UI.previousNetworkName;
         Popover popover = Popover.newPopover(ExtendedUpgradePage.class.getName(), parent, null, null);
         UI.openPage(popover, "ExtendedUpgradePage", true, true);
         ExtendedUpgradePage upgradePage = (ExtendedUpgradePage)popover;
         upgradePage.network = page.network;
         upgradePage.units.clear();
         upgradePage.state = 1;
         upgradePage.switchCount = 0;
         upgradePage.targetCount = 0;
         for (Unit unit : upgradePage.network.getUnits()) {
            if (unit.needsUpgrade()) {
               upgradePage.units.add(unit);
            }
            // A unit with extended upgrade support raises targetCount only if it also needs an
            // upgrade; every other unit raises switchCount. For example, A (extended, needs), B
            // (extended, current) and C (not extended, needs) give units [A, C], targetCount 1 and
            // switchCount 1.
            if (unit.supportsExtendedUpgrade()) {
               if (unit.needsUpgrade()) {
                  upgradePage.targetCount++;
               }
               continue;
            }
            upgradePage.switchCount++;
         }
      }
   }

   public ExtendedUpgradeCallback(NetworkSetupPage page) {
      this.page = page;
   }
}
