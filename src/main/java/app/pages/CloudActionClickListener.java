package app.pages;

import android.view.View;

import app.core.list.more.network.history.NetworkHistoryItem;

/**
 * "Restore" item of a history entry's menu: asks the cloud to restore the network from that
 * entry.
 */
public final class CloudActionClickListener implements View.OnClickListener {
    public final NetworkHistoryPage page;
    public final NetworkHistoryItem item;

    public CloudActionClickListener(NetworkHistoryPage page, NetworkHistoryItem item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        page.restoreBackup(page.network, item);
    }
}
