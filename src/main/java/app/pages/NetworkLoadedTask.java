package app.pages;

import org.json.JSONObject;

import app.control.Network2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Shows a network snapshot loaded from the network history, on the UI thread: an alert with the
 * snapshot's name and the names of its lamps, scenes and schedule events. A snapshot that could
 * not be loaded gives the cloud failure message.
 */
public final class NetworkLoadedTask implements Runnable {
    public final NetworkHistoryPage page;
    public final Network2 network;

    public NetworkLoadedTask(NetworkHistoryPage page, Network2 network) {
        this.page = page;
        this.network = network;
    }

    @Override
    public final void run() {
        NetworkHistoryPage page = this.page;
        if (!page.isAdded()) {
            return;
        }
        if (network == null) {
            UiUtils.showAlert(Casa.instance, "networkHistoryView", R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, null, -1, null);
            return;
        }
        JSONObject json = network.exportPublic(false);
        StringBuilder text = new StringBuilder();
        page.appendNames(text, R.string.tab_lamps_title, json.optJSONArray("units"));
        page.appendNames(text, R.string.tab_scenes_title, json.optJSONArray("scenes"));
        page.appendNames(text, R.string.schedule_title, json.optJSONArray("events"));
        UiUtils.showAlert(Casa.instance, "networkHistoryView", network.name, text.toString(), R.string.btn_ok, null, -1, null);
    }
}
