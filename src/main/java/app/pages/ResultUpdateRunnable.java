package app.pages;

import android.view.View;

import app.cloud.request.ResultCode;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Ends deleting a network from the network list, on the UI thread: once the cloud has removed it,
 * its row and the network are removed; otherwise the cloud failure message is shown and the
 * network stays.
 */
public final class ResultUpdateRunnable implements Runnable {
    public final NetworkListPage page;
    public final ResultCode resultCode;
    public final View view;

    public ResultUpdateRunnable(NetworkListPage page, ResultCode resultCode, View view) {
        this.page = page;
        this.resultCode = resultCode;
        this.view = view;
    }

    @Override
    public final void run() {
        if (resultCode == ResultCode.ResultOk) {
            page.removeNetworkView(view);
        } else {
            UiUtils.dialogShown = false;
            UiUtils.showAlert(Casa.instance, "deleteNetworkFailed", R.string.msg_failedToUpdateWithCloud, R.string.btn_ok, null, -1, null);
        }
    }
}
