/*
 * Writes the picked value into the page's event, sets dirty only on a real change, then redraws
 * the fade label and the done button.
 */
package app.pages;

import android.view.View;
import android.widget.TextView;

import app.util.UiUtils;
import veldenia.sylvania.R;

/**
 * Takes the fade duration picked on IntervalPickerPage for EventPage's event, in seconds.
 */
public final class FadeTimeListener implements IntegerCallback {
    public final EventPage page;

    public FadeTimeListener(EventPage page) {
        this.page = page;
    }

    @Override
    public final void onValue(int seconds) {
        EventPage page = this.page;
        // Picking the same value again leaves dirty as it was.
        if (page.event.fadeTime != seconds) {
            page.event.fadeTime = seconds;
            page.dirty = true;
        }
        // With no root view only the event is updated; the label is skipped.
        View root = page.rootView;
        if (root != null) {
            TextView fadeTime = root.findViewById(R.id.fadeTime);
            fadeTime.setText(UiUtils.formatDuration(page.event.fadeTime, null));
        }
        // Runs on every pick, changed or not.
        page.updateDoneButton();
    }
}
