/*
 * On a true outcome, opens a NetworkPage under the setup page's parent popover and initializes it
 * with the setup page's network and that network's grade; on false, nothing happens.
 */
package app.pages;

import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;

public final class NetworkSetupCallback
   implements BooleanCallback {
   public final NetworkSetupPage owner;
   public final int sectionId;

   public NetworkSetupCallback(NetworkSetupPage networkSetupPage, int i) {
      this.owner = networkSetupPage;
      this.sectionId = i;
   }

   @Override
   public final void onResult(final boolean result) {
      NetworkSetupPage page = this.owner;
      int i = this.sectionId;
      if(result) {
         Popover popover = Popover.newPopover(NetworkPage.class.getName(), page.parentPopover, null, null);
         UI.openPage(popover, "NetworkPage", true, true);
         NetworkPage networkPage = (NetworkPage)popover;
         Network2 network = page.network;
         // The chosen section sets the last mode value: more_network_setup_sharing gives 4, and
         // any other id gives 3.
         networkPage.initialize(network, network.grade, i == R.id.more_network_setup_sharing?4:3, null);
      }

   }
}
