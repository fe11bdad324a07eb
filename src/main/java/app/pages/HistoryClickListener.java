/*
 * On click, asks the cloud for one saved history entry of the page's network and passes the answer
 * to a HistoryCallback built for the page and network.
 */
package app.pages;

import android.view.View;

import app.cloud.request.ResultCode;
import app.control.Network2;
import app.core.list.more.network.history.NetworkHistoryItem;
import app.util.ErrorLog;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

public final class HistoryClickListener implements View.OnClickListener
{
    public final NetworkHistoryPage page;
    public final NetworkHistoryItem item;

    public HistoryClickListener(NetworkHistoryPage page, NetworkHistoryItem item)
    {
        this.page = page;
        this.item = item;
    }

    @Override
    public final void onClick(View view)
    {
        NetworkHistoryPage page = this.page;
        NetworkHistoryItem item = this.item;

        Network2 n = page.network;
        CloudConnector cc = Casa.instance.cloudConnector;
        int historyId = item.historyId;
        HistoryCallback callback = new HistoryCallback(page, n);
        // A missing network, a missing network id or an item id of -1 skips the request and
        // reports ResultFailed with null data straight to the callback.
        if (n != null && n.networkId != null && historyId != -1)
        {
            // The path has the form network/N/history/7, with the network id and the item's
            // history id in place of N and 7.
            String path = ErrorLog.newBuilder("network/").append(n.networkId).append("/history/").append(historyId).toString();
            cc.sendRequest(path, ErrorLog.concat("retrieveNetworkFromHistory ", path, ": "), n.session, true, "GET", null, 2, callback);
        }
        else
        {
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }
}
