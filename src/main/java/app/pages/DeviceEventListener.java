/*
 * Ignores the result code, treats the result object as the loaded network and redraws the history
 * page with it through NetworkLoadedTask on the UI thread.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import app.control.Network2;

public final class DeviceEventListener implements ResultCallback {
    public final NetworkHistoryPage page;

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        NetworkHistoryPage page = this.page;
        Network2 network = (Network2) obj;
        Casa.instance.runOnUiThread(new NetworkLoadedTask(page, network));
    }

    public DeviceEventListener(NetworkHistoryPage networkHistoryPage) {
        page = networkHistoryPage;
    }
}
