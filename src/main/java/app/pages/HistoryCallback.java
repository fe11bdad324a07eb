package app.pages;

import org.json.JSONObject;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Network2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Receives one network snapshot (GET network/<id>/history/<historyId>): the exported network is
 * loaded into a separate Network2, which DeviceEventListener hands to the page for viewing. A
 * failed request is told with a toast.
 */
public final class HistoryCallback implements ResultCallback {
    public final NetworkHistoryPage page;
    public final Network2 network;

    public HistoryCallback(NetworkHistoryPage page, Network2 network) {
        this.page = page;
        this.network = network;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        if (code == ResultCode.ResultOk && result instanceof JSONObject && network != null) {
            Network2 snapshot = new Network2(Casa.instance.domain, network.placeIdValue);
            snapshot.loadFromJson((JSONObject) result);
            new DeviceEventListener(page).onResult(code, snapshot);
        } else {
            Casa.instance.runOnUiThread(new ToastRunnable(page,
                    UiUtils.getString(Casa.instance, R.string.networkHistory_loadFailed)));
        }
    }
}
