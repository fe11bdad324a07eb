/*
 * A LinearLayout that still answers drag events after it leaves the window.
 */
package veldenia.ambi.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import app.pages.UnitView;

// While detached, drag events go to the drag listener held in the tag
public class FixedLinearLayout extends LinearLayout {
    public FixedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        if (!isAttachedToWindow()) {
            // A tag that is not a UnitView yields false, so the drag is not consumed.
            return getTag() instanceof UnitView && ((View.OnDragListener) getTag()).onDrag(this, event);
        }
        // While attached, the view dispatches as usual.
        return super.dispatchDragEvent(event);
    }
}
