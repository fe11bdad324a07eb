/*
 * Waits for the observed view's first layout with a height above zero. It can shift the scanner
 * buttons right by half the title width. When bottom padding is used and the view is below the
 * screen top, it computes a padding, posts PaddingRetryRunnable after 10 ms and keeps listening
 * until the view's padding matches. Then it shows the view, marks the owner loaded, stops
 * listening and updates navigation.
 */
package app.pages;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

public class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final ListPage owner;
    /**
     * Starts at -1, so a view normally fails the padding comparison on its first visible layout
     * and a retry is scheduled.
     */
    public int paddingBottom = -1;

    public LayoutChangeListener(ListPage owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log2.debug(" v="+v+" h="+v.getHeight()+" pad="+paddingBottom+" bpad="+v.getPaddingBottom());
        if (v.getHeight() > 0) {
            if (Casa.instance.domain.shiftScannerButtons()) {
                LinearLayout extraLayout = (LinearLayout)v.findViewById(R.id.scanner_buttons);
                TextView title = owner.titleView;
                if (title != null) {
                    int bw = title.getWidth();
                    Log2.debug("bw="+bw);
                    extraLayout.setTranslationX(bw/2.0f);
                }
            }

            if (Casa.instance.usesBottomPadding()) {
                Rect viewRect = new Rect();
                v.getGlobalVisibleRect(viewRect);
                // A view whose visible top is at 0 or above the screen skips the padding step.
                if (viewRect.top > 0) {
                    if (v.getPaddingBottom() != paddingBottom) {
                        // The padding is 30% of the view's top on screen, so a top of 400 px gives
                        // 120 px. The listener stays registered so the next layout compares again.
                        paddingBottom = Math.round(viewRect.top * 0.3f);

                        // Do it again
                        UiUtils.postDelayed(Casa.instance, new PaddingRetryRunnable(this, v), 10);
                        return;
                    }
                }
                v.setVisibility(View.VISIBLE);
                owner.loaded = true;
                v.removeOnLayoutChangeListener(this);
            } else {
                v.removeOnLayoutChangeListener(this);
                v.setVisibility(View.VISIBLE);
                owner.loaded = true;
            }
            owner.updateNavigation(false);
        }
    }
}
