package app.pages;

import android.view.View;

/**
 * Layout changes of a lamp cell: when the cell's size changes, the delete button is moved to its
 * corner offset again.
 */
public final class UnitLayoutListener implements View.OnLayoutChangeListener {
    public final UnitView view;

    public UnitLayoutListener(UnitView view) {
        this.view = view;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            this.view.applyButtonOffset();
        }
    }
}
