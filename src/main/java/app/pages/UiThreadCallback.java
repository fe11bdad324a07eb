/*
 * Passes a request result to the UI thread. The page, result code, payload and tag are packed into
 * a ResultRunnable posted there, so this callback can be invoked from any thread.
 */
package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import veldenia.ambi.ui.Casa;

public final class UiThreadCallback implements ResultCallback {
    public final UnitPage page;
    public final String tag;

    public UiThreadCallback(UnitPage unitPage, String str) {
        this.page = unitPage;
        this.tag = str;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        Casa.instance.runOnUiThread(new ResultRunnable(this.page, resultCode, obj, this.tag));
    }
}
