package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import veldenia.ambi.ui.Casa;

/**
 * Hands a request result to the settings page on the UI thread.
 */
public final class EventPoster implements ResultCallback {
    public final SettingsPage handler;
    public final String tag;

    public EventPoster(SettingsPage settingsPage, String str) {
        this.handler = settingsPage;
        this.tag = str;
    }

    @Override
    public final void onResult(ResultCode object, Object object3) {
        // Handling is posted to the UI thread rather than run on the calling thread; the tag
        // travels with the result so the page can tell which request finished.
        Casa.instance.runOnUiThread(new SettingsResultTask(this.handler, object, object3, this.tag));
    }
}
