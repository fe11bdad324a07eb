/*
 * Ignores the boolean outcome and posts a NetworkUpdateTask for the stored list page, network and
 * items to the UI thread, so the list update runs there whichever thread delivers the result.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;

import java.util.List;

public final class UiCallback implements BooleanCallback {

   public final NetworkListPage owner;
   public final Network2 network;
   public final List items;

   public UiCallback(NetworkListPage networkListPage, Network2 network2, List list) {
      this.owner = networkListPage;
      this.network = network2;
      this.items = list;
   }

   @Override
   public final void onResult(final boolean result) {
      NetworkListPage page = this.owner;
      Network2 network = this.network;
      List list = this.items;
      Casa casa = Casa.instance;
      casa.runOnUiThread(new NetworkUpdateTask(page, network, list));
   }
}
