/*
 * Sets the given text on the sync label inside the row's feedback view. It then shows that view
 * through doShowFeedback, built as a Runnable so the work can be posted.
 */
package app.pages;

import android.widget.TextView;

import veldenia.sylvania.R;

public final class SyncLabelRunnable implements Runnable {
    public final SyncFeedback row;
    public final CharSequence text;

    public SyncLabelRunnable(SyncFeedback row, CharSequence text) {
        this.row = row;
        this.text = text;
    }

    @Override
    public final void run() {
        SyncFeedback row = this.row;
        CharSequence text = this.text;

        ((TextView) row.feedbackView.findViewById(R.id.sync_label)).setText(text);
        row.doShowFeedback(row.feedbackView, true, 0);
    }
}
