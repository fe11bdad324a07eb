/*
 * Reorders the rows of a list page by drag and drop, keeping the item list and the row views in
 * step. startDrag begins a drag that carries the row's tag. onDrag scrolls the enclosing scroll
 * view while the pointer moves. On a drop, onDrag moves the dragged item in getItems and its view
 * in getListLayout, then passes the list to saveItems. Items and views are matched by identity,
 * not equals.
 */
package app.pages;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.control.BitmapSource;
import app.control.SceneEntry;
import app.control.SceneType;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * Base helper for drag-to-reorder rows in list pages.
 * Subclasses provide the row container, the items and the callback that
 * receives the new ordering.
 */
public abstract class DragReorderListener implements View.OnDragListener {

    /** Layout that holds the item rows. */
    public abstract LinearLayout getListLayout();

    /** Items the rows represent, in display order. */
    public abstract List<? extends BitmapSource> getItems();

    /** Called with the reordered items. */
    public abstract void saveItems(List<? extends BitmapSource> items);

    /** Returns the id of the row child whose x position is used for the drag shadow. */
    public abstract int getNameViewId();

    /** Activity the drag runs in. */
    public abstract Casa getHost();

    @Override
    @SuppressWarnings("unchecked")
    public boolean onDrag(View view, DragEvent event) {
        Object tag = UiUtils.getDragData(getHost(), event);
        int action = event.getAction();
        if (action == DragEvent.ACTION_DRAG_STARTED) {
            return true;
        }
        if (action == DragEvent.ACTION_DRAG_LOCATION) {
            // scroll the enclosing ScrollView while dragging near its edges
            View parent = (View) view.getParent();
            while (parent != null && !(parent instanceof ScrollView)) {
                parent = (View) parent.getParent();
            }
            if (parent == null) {
                return false;
            }
            ScrollView scroll = (ScrollView) parent;
            Rect rowRect = new Rect();
            view.getGlobalVisibleRect(rowRect);
            Rect scrollRect = new Rect();
            parent.getGlobalVisibleRect(scrollRect);
            // event.getY() is relative to the row, so adding the row's global top gives a screen y
            // that matches the scroll view's global rectangle.
            int y = (int) event.getY() + rowRect.top;
            float scale = getHost().getResources().getDisplayMetrics().density;
            // The edge margin is 50dp converted to pixels, for example 100 at density 2.
            UiUtils.autoScroll(scroll, scrollRect, y, Math.round(scale * 50.0f));
            return false;
        }
        if (action != DragEvent.ACTION_DROP) {
            return false;
        }
        Object tag2 = view.getTag();
        // Both the row under the drop and the dragged item must carry BitmapSource tags, and a
        // drop onto the dragged item itself does nothing.
        if (!(tag2 instanceof BitmapSource) || !(tag instanceof BitmapSource)) {
            return false;
        }
        BitmapSource dropped = (BitmapSource) tag;
        BitmapSource target = (BitmapSource) tag2;
        if (dropped == target) {
            return false;
        }
        List<? extends BitmapSource> items = getItems();
        int sourceIdx = indexOfIdentical(items, dropped);
        int targetIdx = indexOfIdentical(items, target);
        int offset = 0;
        boolean conditional = false;
        // A conditional scene entry takes over the target's condition. When that condition's drop
        // target is the target row, the entry is inserted one index earlier, unless the target is
        // first.
        if (dropped instanceof SceneEntry
                && ((SceneEntry) dropped).type == SceneType.SceneTypeConditional) {
            SceneEntry src = (SceneEntry) dropped;
            SceneEntry dst = (SceneEntry) target;
            src.condition = dst.condition;
            conditional = dst.condition.dropTarget == target;
            if (conditional && targetIdx > 0) {
                offset = 1;
            }
        }
        Log2.debug("moving from " + sourceIdx + " to " + targetIdx + " from=" + dropped + " to=" + target);
        if (sourceIdx == -1 || targetIdx == -1) {
            return false;
        }
        // Removal comes before insertion, so an item moved down lands after the target and one
        // moved up lands before it. In a,b,c,d,e, dropping b on e gives a,c,d,e,b; dropping e on b
        // gives a,e,b,c,d.
        items.remove(sourceIdx);
        ((List) items).add(targetIdx - offset, dropped);
        LinearLayout layout = getListLayout();
        if (layout != null) {
            boolean conditionalBit = dropped instanceof SceneEntry
                    && ((SceneEntry) dropped).type == SceneType.SceneTypeConditional;
            // findViewWithTag matches by equals, so a view whose tag is merely equal is replaced
            // by an identity search.
            View srcView = layout.findViewWithTag(dropped);
            if (srcView != null && srcView.getTag() != dropped) {
                srcView = findViewByTag(layout, dropped);
            }
            View targetView = layout.findViewWithTag(target);
            if (targetView != null && targetView.getTag() != target) {
                targetView = findViewByTag(layout, target);
            }
            // A conditional entry dropped on its condition's drop target goes to the end of the
            // view just before the target view. The index is one less when the entry already sits
            // there, because removing it shortens that group. Any other entry takes the target
            // view's index in the target's parent.
            boolean reparent = conditionalBit && ((SceneEntry) target).condition.dropTarget == target;
            ViewManager srcParent = (ViewManager) srcView.getParent();
            ViewGroup dstParent = reparent
                    ? (ViewGroup) ((ViewGroup) targetView.getParent()).getChildAt(
                            ((ViewGroup) targetView.getParent()).indexOfChild(targetView) - 1)
                    : (ViewGroup) targetView.getParent();
            int dstIdx = reparent
                    ? dstParent.getChildCount() - (srcParent != dstParent ? 0 : 1)
                    : dstParent.indexOfChild(targetView);
            srcParent.removeView(srcView);
            dstParent.addView(srcView, dstIdx);
        }
        saveItems(items);
        return false;
    }

    /**
     * Resolve a child view by tag in a {@link ViewGroup} subtree, recursing into
     * nested children.
     */
    public static View findViewByTag(ViewGroup parent, Object tag) {
        // Searches depth-first, checking each child before its descendants, and returns the first
        // view whose tag is the identical object, or null.
        int n = parent.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = parent.getChildAt(i);
            if (child.getTag() == tag) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findViewByTag((ViewGroup) child, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drag shadow whose touch point x is fixed to the given offset. */
    public static final class RowShadowBuilder extends View.DragShadowBuilder {
        /**
         * x of the touch point within the shadow; the shadow's size stays the base class default.
         */
        public final int shadowX;

        public RowShadowBuilder(View view, int shadowX) {
            super(view);
            this.shadowX = shadowX;
        }

        @Override
        public void onProvideShadowMetrics(Point point, Point point2) {
            super.onProvideShadowMetrics(point, point2);
            point2.x = this.shadowX;
        }
    }

    /**
     * Starts dragging the row, with the shadow's touch point at the x position
     * of the row's name view.
     */
    public void startDrag(View row) {
        View nameView = row.findViewById(getNameViewId());
        // The name view's x within the row becomes the shadow's touch point.
        int shadowX = (int) nameView.getX();
        if (!UiUtils.startDrag(getHost(), row, null, new RowShadowBuilder(row, shadowX), row.getTag(), 0)) {
            Log2.debug(this + " started drag failed " + row.getTag());
        }
    }

    /** Index of the very same object, looking past entries that are only equal to it. */
    public static int indexOfIdentical(List list, Object item) {
        // indexOf uses equals. When the match is an equal but different object, a scan for the
        // same object follows, falling back to the equal match if none is found; -1 means there is
        // no equal entry.
        int idx = list.indexOf(item);
        if (idx != -1 && list.get(idx) != item) {
            int i = 0;
            for (Object o : list) {
                if (o == item) {
                    return i;
                }
                i++;
            }
            return idx;
        }
        return idx;
    }
}
