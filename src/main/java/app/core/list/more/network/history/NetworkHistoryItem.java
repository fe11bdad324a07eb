package app.core.list.more.network.history;

import app.recycler.ItemBinder;

/**
 * Row of NetworkHistoryPage: a backup or snapshot of the network on the cloud, or the "create
 * backup" row. name and date are shown; action runs when the row is tapped. historyId is the
 * cloud's id of the entry (GET network/&lt;id&gt;/history/&lt;historyId&gt;) and index the choice
 * that restores it (PUT network/&lt;id&gt;/history/&lt;index&gt;/&lt;version&gt;); both stay -1 on the
 * create row.
 */
public class NetworkHistoryItem {
    public String name;
    public String date;
    public int index = -1;
    public int historyId = -1;
    public final ItemBinder action;

    public NetworkHistoryItem(String name, ItemBinder action) {
        this.name = name;
        this.action = action;
    }
}
