package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Result of restoring a backup or snapshot from the network history. On success the network is
 * synchronized, which brings the restored version to this device, and the history list is loaded
 * again; a failure shows the cloud failure message, whose button loads the list again
 * (NetworkHistoryDialogClickListener). Both run on the UI thread.
 */
public final class RestoreResultCallback implements ResultCallback {
    public final NetworkHistoryPage page;

    public RestoreResultCallback(NetworkHistoryPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(final ResultCode resultCode, Object obj) {
        final NetworkHistoryPage page = this.page;
        Log2.log(page + " restore result " + resultCode);
        Casa.instance.runOnUiThread(() -> {
            if (resultCode == ResultCode.ResultOk) {
                page.network.synchronize(null);
                if (page.isAdded()) {
                    page.loadHistory();
                }
            } else {
                UiUtils.showAlert(Casa.instance, "networkRestore", R.string.msg_failedToUpdateWithCloud, R.string.btn_ok,
                        new NetworkHistoryDialogClickListener(page), -1, null);
            }
        });
    }
}
