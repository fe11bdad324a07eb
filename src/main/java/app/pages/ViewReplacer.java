package app.pages;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes every view tagged with the FixtureSetupPage class from the parent and inserts the child view first.
 */
public final class ViewReplacer implements Runnable {
    public final ViewGroup parent;
    public final View child;

    public ViewReplacer(ViewGroup viewGroup, View view) {
        this.parent = viewGroup;
        this.child = view;
    }

    @Override
    public final void run() {
        ViewGroup viewGroup = this.parent;
        View newTaggedView = this.child;
        // findViewWithTag returns one match per call, so this loops until no view tagged with the
        // FixtureSetupPage class object is left.
        while (true) {
            View findViewWithTag = viewGroup.findViewWithTag(FixtureSetupPage.class);
            if (findViewWithTag == null) {
                break;
            }
            viewGroup.removeView(findViewWithTag);
        }
        // Index 0 puts the new view before every remaining child.
        viewGroup.addView(newTaggedView, 0);
    }
}
