package app.pages;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Adds a page's help icon to the page's content group, in its top end corner. UI's retry loop
 * waits for this before it sets the icon up; a view that already has a parent is left alone.
 */
public final class HelpViewAttachListener implements Runnable {
    public final ViewGroup contentGroup;
    public final View helpView;

    public HelpViewAttachListener(ViewGroup contentGroup, View helpView) {
        this.contentGroup = contentGroup;
        this.helpView = helpView;
    }

    @Override
    public final void run() {
        // A help view forgotten by UI.removeHelpView (its tag cleared) before this ran stays out.
        if (helpView.getParent() != null || helpView.getTag() != contentGroup) {
            return;
        }
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (contentGroup instanceof FrameLayout) {
            contentGroup.addView(helpView, new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.END));
        } else if (contentGroup instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wrap, wrap);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            contentGroup.addView(helpView, params);
        } else {
            contentGroup.addView(helpView);
        }
        helpView.bringToFront();
    }
}
