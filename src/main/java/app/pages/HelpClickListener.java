/*
 * Handles a tap on a help button and decides whether to close an open help overlay or ask a
 * visible form fragment to show its help. Each branch logs why it did or did not act.
 */
package app.pages;

import android.view.View;

import app.util.Log2;

import veldenia.ambi.pages.UI;

public class HelpClickListener implements View.OnClickListener {
    public final View helpView;
    public final View containerView;
    public final UI page;

    public HelpClickListener(UI page, View helpView, View containerView) {
        this.page = page;
        this.helpView = helpView;
        this.containerView = containerView;
    }

    @Override
    public void onClick(View view) {
        Log2.debug(this + " help clicked v=" + view + " for=" + view.getTag() +
            " help=" + helpView + " of=" + helpView.getTag() +
            " container=" + containerView + " count=" + page.helpViews.size());
        // A tap while the help dialog is up dismisses it through the overlay's own click handler.
        // The reference is then cleared so the next tap is treated as a fresh request.
        if (page.overlayPage != null && HelpDialog.dialogShowing) {
            Log2.debug(this + " help shown");

            page.overlayPage.onClick(null);
            page.overlayPage = null;
        }
        else if (page.hasOverlay()) {
            // Ignore it.
            Log2.debug(this + " control visible");
        }
        else if (!(view.getTag() instanceof Popover)) {
            Log2.debug(this + " not casa fragment");
        }
        else {
            // The tapped view's tag holds the fragment whose help should be shown.
            Popover f = (Popover)view.getTag();
            // Help is shown only for fragments that implement FormListener and pass the isVisible check.
            if (f instanceof FormListener && f.isVisible()) {
                ((FormListener)f).showHelp();
            }
            else {
                Log2.debug(this + " not visible");
            }
        }
    }
}
