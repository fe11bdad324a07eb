/*
 * Measures a linear layout's children after a layout pass and, when their total width is below the
 * screen width, hands the difference to a PaddingSpreadTask that widens the gaps.
 */
package app.pages;

import android.view.View;
import android.widget.LinearLayout;

import veldenia.ambi.ui.Casa;

public class ChildLayoutListener implements View.OnLayoutChangeListener {
    public final LampPage page;
    public final LinearLayout layout;

    @Override
    public void onLayoutChange(View changed, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        if (changed == this.layout) {
            // Removed at once, so the spread is applied only once per registration.
            changed.removeOnLayoutChangeListener(this);
            int count = this.layout.getChildCount();
            int contentWidth = 0;
            for (int i9 = 0; i9 < count; i9++) {
                contentWidth += this.layout.getChildAt(i9).getWidth();
            }
            // Compared with the full display width, not with the layout's own width.
            int width = Casa.instance.getResources().getDisplayMetrics().widthPixels;
            if (contentWidth < width) {
                new Thread(new PaddingSpreadTask(this, width, contentWidth, count)).start();
            }
        }
    }

    public ChildLayoutListener(LampPage page, LinearLayout layout) {
        this.page = page;
        this.layout = layout;
    }
}
