/*
 * When bind is called, builds a menu for a network history item and shows it anchored to the bound
 * view. The menu title joins the item's name and date as "name: date". Restore is handled by a
 * CloudActionClickListener and view by a HistoryClickListener, each holding the page and the item.
 */
package app.pages;

import android.view.View;

import app.core.list.more.network.history.NetworkHistoryItem;
import app.recycler.ItemBinder;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

public final class NetworkHistoryActionListener implements ItemBinder {
   public final NetworkHistoryPage page;

   @Override
   public final void bind(Object item, View view) {
      NetworkHistoryPage page = this.page;
      NetworkHistoryItem historyItem = (NetworkHistoryItem)item;
      int mode = NetworkHistoryPage.DEFAULT_MODE;
      Casa casa = Casa.instance;
      StringBuilder title = new StringBuilder();
      title.append(historyItem.name);
      title.append(": ");
      title.append(historyItem.date);
      MenuDialog menu = MenuDialog.createWithTitle(casa, title.toString());
      menu.addItem(R.string.networkHistory_restoreRestore, new CloudActionClickListener(page, historyItem));
      menu.addItem(R.string.networkHistory_restoreView, new HistoryClickListener(page, historyItem));
      menu.show(page, "SelectNetworkAction", view);
   }

   public NetworkHistoryActionListener(NetworkHistoryPage page) {
      this.page = page;
   }
}
