/*
 * Spreads a layout's unused width across its children as extra start padding. It is first run on a
 * background thread, where it only marks started and reposts itself to the UI thread; the second
 * run changes the views.
 */
package app.pages;

import android.view.View;

import veldenia.ambi.ui.Casa;

public class PaddingSpreadTask implements Runnable {
    public final ChildLayoutListener listener;
    public final int width;
    public final int contentWidth;
    public final int count;
    public boolean started;

    @Override
    public void run() {
        if (started) {
            // Spread the free width over the gaps between the children.
            int padding = (width - contentWidth) / (listener.page.modeList.size() - 1);
            // Every child after the first gets the extra start padding.
            for (int i = 1; i < count; i++) {
                View child = listener.layout.getChildAt(i);
                child.setPadding(child.getPaddingStart() + padding, child.getPaddingTop(), child.getPaddingEnd(), child.getPaddingBottom());
            }
            return;
        }
        started = true;
        Casa.instance.runOnUiThread(this);
    }

    public PaddingSpreadTask(ChildLayoutListener listener, int i, int i2, int i3) {
        this.listener = listener;
        this.width = i;
        this.contentWidth = i2;
        this.count = i3;
    }
}
