/*
 * Updates the feedback page's sending message with a percentage and, once details are present,
 * submits the feedback.
 */
package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

import org.json.JSONObject;

public final class ProgressUpdateTask implements Runnable {

    public final JSONObject details;
    public final String email;
    public final String message;
    public final FeedbackFragment page;
    public final float fraction;
    public final boolean addToken;

    @Override
    public final void run() {
        // The percentage is truncated: a fraction of 0.426 shows 42, and 1.0 shows 100.
        page.showSending(UiUtils.formatString(Casa.instance, R.string.feedback_retrievingInfo, (int) (fraction * 100.0F)));
        // With null details only the progress text changes.
        if (details != null) {
            page.submitFeedback(email, message, addToken, details);
        }
    }

    public ProgressUpdateTask(FeedbackFragment page, float fraction, JSONObject details, String email, String message, boolean addToken) {
        this.page = page;
        this.fraction = fraction;
        this.details = details;
        this.email = email;
        this.message = message;
        this.addToken = addToken;
    }

}
