/*
 * Receives a cloud request result and posts a ResultUpdateRunnable, holding the page, the result
 * code and the view, to the activity's UI thread. The result's payload object is dropped.
 */
package app.pages;

import android.view.View;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import veldenia.ambi.ui.Casa;

public final class ResultCallback2 implements ResultCallback {
    public final NetworkListPage owner;
    public final View view;

    public ResultCallback2(NetworkListPage owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onResult(ResultCode result, Object object) {
        NetworkListPage page = this.owner;
        View view = this.view;

        Casa.instance.runOnUiThread(new ResultUpdateRunnable(page, result, view));
    }
}
