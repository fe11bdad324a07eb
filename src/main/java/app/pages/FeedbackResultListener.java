package app.pages;

import android.widget.Toast;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.util.UiUtils;

/**
 * Result of sending FeedbackFragment's feedback: on the UI thread the page leaves its sending
 * state and a toast tells whether the feedback was sent. After success the page closes.
 */
public final class FeedbackResultListener implements ResultCallback {
    public final FeedbackFragment page;

    public FeedbackResultListener(FeedbackFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(ResultCode code, Object value) {
        FeedbackFragment page = this.page;
        Casa.instance.runOnUiThread(() -> {
            page.hideSending();
            boolean sent = code == ResultCode.ResultOk;
            Toast.makeText(Casa.instance, sent ? R.string.feedback_sent : R.string.feedback_failed, Toast.LENGTH_LONG).show();
            if (sent && page.isAdded()) {
                UiUtils.closePage(Casa.instance, page.parentPopover, page);
            }
        });
    }
}
