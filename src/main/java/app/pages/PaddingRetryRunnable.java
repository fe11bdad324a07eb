package app.pages;

import android.view.View;

/**
 * Gives the scanner view the bottom padding the layout listener worked out. The new padding lays
 * the view out again, and the listener then finds the padding in place and shows the view.
 */
public final class PaddingRetryRunnable implements Runnable {
    public final LayoutChangeListener listener;
    public final View view;

    public PaddingRetryRunnable(LayoutChangeListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void run() {
        View v = this.view;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), listener.paddingBottom);
    }
}
