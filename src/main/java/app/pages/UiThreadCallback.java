package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import veldenia.ambi.ui.Casa;

public final /* synthetic */ class UiThreadCallback implements ResultCallback {
    public final /* synthetic */ UnitPage page;
    public final /* synthetic */ String tag;

    public /* synthetic */ UiThreadCallback(UnitPage unitPage, String str) {
        this.page = unitPage;
        this.tag = str;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        // Whatever thread delivers the result, ResultRunnable runs on the UI thread with the page,
        // the result and the tag.
        Casa.instance.runOnUiThread(new ResultRunnable(this.page, resultCode, obj, this.tag));
    }
}
