package app.pages;

import android.view.ViewGroup;

/**
 * Places a view-style help or popup next to the control it points at, once its content is laid
 * out: the anchor page positions the content at the anchor view and rect.
 */
public final class ShowAnchorTask implements Runnable {
    public final HelpDialog dialog;

    public ShowAnchorTask(HelpDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        HelpDialog dialog = this.dialog;
        if (dialog.anchorPage != null && dialog.contentView instanceof ViewGroup) {
            dialog.anchorPage.positionPopup((ViewGroup) dialog.contentView, dialog.anchorView, dialog.anchorRect);
        }
    }
}
