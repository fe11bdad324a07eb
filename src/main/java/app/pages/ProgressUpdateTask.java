package app.pages;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;

import org.json.JSONObject;

public final class ProgressUpdateTask implements Runnable {

    public final JSONObject details;
    public final String typeName;
    public final String location;
    public final FeedbackFragment page;
    public final float fraction;
    public final boolean confirmed;

    @Override
    public final void run() {
        // The fraction times 100 is cut to a whole number. For example, 0.456 shows as 45.
        page.showSending(UiUtils.formatString(Casa.instance, R.string.feedback_retrievingInfo, (int) (fraction * 100.0F)));
        // Details appear only once a JSON object is present.
        if (details != null) {
            page.submitFeedback(typeName, location, confirmed, details);
        }
    }

    public ProgressUpdateTask(FeedbackFragment feedbackFragment, float f, JSONObject jSONObject, String string, String string2, boolean z) {
        page = feedbackFragment;
        fraction = f;
        details = jSONObject;
        typeName = string;
        location = string2;
        confirmed = z;
    }

}
