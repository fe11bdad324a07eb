package app.pages;

import veldenia.ambi.ui.Casa;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import org.json.JSONObject;

/**
 * Takes the network diagnostics that DiagnosticsQuery collected for FeedbackFragment and, on the
 * UI thread, hands them with the e-mail, message and token flag on to the submission
 * (ProgressUpdateTask). Without diagnostics the feedback is submitted without network data.
 */
public final class CloudRequest implements ResultCallback {
    public final FeedbackFragment page;
    public final String email;
    public final String message;
    public final boolean addToken;

    public CloudRequest(FeedbackFragment page, String email, String message, boolean addToken) {
        this.page = page;
        this.email = email;
        this.message = message;
        this.addToken = addToken;
    }

    @Override
    public final void onResult(ResultCode code, Object result) {
        if (code == ResultCode.ResultOk && result instanceof JSONObject) {
            Casa.instance.runOnUiThread(new ProgressUpdateTask(page, 1.0f, (JSONObject) result, email, message, addToken));
        } else {
            new Thread(new DelayedKeyCall(page, email, message, addToken)).start();
        }
    }
}
