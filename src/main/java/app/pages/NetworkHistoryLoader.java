/*
 * Runnable that builds the history page's list from backup and snapshot items already loaded and
 * gives it to the page's adapter: backup header, create-backup action, backups, footer, snapshot
 * header, snapshots, final footer.
 */
package app.pages;

import app.ui.list.ListItem;
import app.ui.list.SectionFooter;
import app.core.list.more.network.history.NetworkHistoryItem;
import app.recycler.RawRendererAdapter;

import veldenia.sylvania.R;

import java.util.Collection;
import java.util.LinkedList;

public final class NetworkHistoryLoader implements Runnable {
    public final NetworkHistoryPage page;
    public final Collection devices;
    public final Collection snapshots;

    public NetworkHistoryLoader(NetworkHistoryPage networkHistoryPage, Collection collection, Collection collection2) {
        this.page = networkHistoryPage;
        this.devices = collection;
        this.snapshots = collection2;
    }

    @Override
    public final void run() {
        NetworkHistoryPage networkHistoryPage = this.page;
        Collection collection = this.devices;
        Collection collection2 = this.snapshots;
        // Nothing is built once the page is no longer added, because getString needs the fragment
        // to be attached.
        if (networkHistoryPage.isAdded()) {
            RawRendererAdapter rawRendererAdapter = networkHistoryPage.adapter;
            LinkedList linkedList = new LinkedList<>();
            // Header and footer ids are 100000 plus their list position; with two backups and one
            // snapshot they are 100000, 100004, 100005 and 100007.
            linkedList.add(new ListItem(linkedList.size() + 100000, networkHistoryPage.getString(R.string.networkHistory_backup_header)));
            // The create-backup row carries a BackupDialogAction for this page.
            linkedList.add(new NetworkHistoryItem(networkHistoryPage.getString(R.string.networkHistory_createBackup), new BackupDialogAction(networkHistoryPage)));
            linkedList.addAll(collection);
            linkedList.add(new SectionFooter(100000 + linkedList.size(), networkHistoryPage.getString(R.string.networkHistory_backupsInfo)));
            linkedList.add(new ListItem(linkedList.size() + 100000, networkHistoryPage.getString(R.string.networkHistory_snapshot_header)));
            linkedList.addAll(collection2);
            linkedList.add(new SectionFooter(100000 + linkedList.size(), networkHistoryPage.getString(R.string.networkHistory_snapshotInfo)));
            rawRendererAdapter.setItems(linkedList);
        }
    }
}
