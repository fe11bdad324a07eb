package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Network2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of posting a backup of NetworkHistoryPage's network. The history is fetched again in
 * every case, so a new backup shows up in the list; a failure is also told with a toast.
 */
public final class BackupCallback implements ResultCallback {
    public final NetworkHistoryPage page;
    public final Network2 network;

    public BackupCallback(NetworkHistoryPage page, Network2 network) {
        this.page = page;
        this.network = network;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        if (code != ResultCode.ResultOk) {
            Casa.instance.runOnUiThread(new ToastRunnable(page,
                    UiUtils.getString(Casa.instance, R.string.networkHistory_backupFailed)));
        }
        page.fetchHistory(network);
    }
}
