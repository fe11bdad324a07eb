package app.pages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.core.list.more.network.history.NetworkHistoryItem;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Receives GET network/<id>/history: a list of entries {id, name, date, type}, type "backup" for
 * the user's backups and anything else for the automatic snapshots. Each entry becomes a row whose
 * tap offers restore and view; the list is filled on the UI thread by NetworkHistoryLoader. A
 * failed request leaves both sections empty and tells the user.
 */
public final class HistoryResultCallback implements ResultCallback {
    public final NetworkHistoryPage page;

    public HistoryResultCallback(NetworkHistoryPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        List<NetworkHistoryItem> backups = new ArrayList<>();
        List<NetworkHistoryItem> snapshots = new ArrayList<>();
        if (code == ResultCode.ResultOk && result instanceof JSONArray) {
            JSONArray entries = (JSONArray) result;
            NetworkHistoryActionListener action = new NetworkHistoryActionListener(page);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry == null) {
                    continue;
                }
                NetworkHistoryItem item = new NetworkHistoryItem(entry.optString("name"), action);
                item.historyId = entry.optInt("id", -1);
                item.index = index;
                item.date = entry.optString("date", null);
                if ("backup".equals(entry.optString("type"))) {
                    backups.add(item);
                } else {
                    snapshots.add(item);
                }
            }
        } else {
            Casa.instance.runOnUiThread(new ToastRunnable(page,
                    UiUtils.getString(Casa.instance, R.string.networkHistory_loadFailed)));
        }
        Casa.instance.runOnUiThread(new NetworkHistoryLoader(page, backups, snapshots));
    }
}
