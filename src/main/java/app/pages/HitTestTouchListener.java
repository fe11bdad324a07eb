/*
 * Runs as a container's touch listener for a ListPage, reading the page's interactive flag and
 * delayed targets and clearing its pressedIndex.
 */
package app.pages;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import veldenia.ambi.ui.Casa;

/**
 * Forwards a touch-down to the first visible delayed target whose on-screen area contains the touch point.
 */
public final class HitTestTouchListener implements View.OnTouchListener {

    public final ListPage page;

    public HitTestTouchListener(ListPage page) {
        this.page = page;
    }

    @Override
    public final boolean onTouch(View container, MotionEvent event) {
        // Cleared on every touch event, including those ignored below.
        page.pressedIndex = -1;

        // Only an ACTION_DOWN on an interactive page in design layout is hit-tested.
        if (!page.interactive || !Casa.instance.ui.usesDesignLayout() || event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        Rect temp = new Rect();
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();

        container.getGlobalVisibleRect(temp);

        for (DelayedTarget delayed : page.getDelayedTargets()) {
            View child = delayed.view;

            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }

            child.getGlobalVisibleRect(temp);

            // Targets are tried in the order getDelayedTargets returns them, and returning true
            // consumes the touch.
            if (temp.contains(x, y)) {
                View.OnClickListener listener = delayed;
                listener.onClick(child);
                return true;
            }
        }

        // False lets the view handle the touch normally.
        return false;
    }
}
