/*
 * Draws a divider drawable after each RecyclerView child and reserves room for it, except for
 * children whose adapter view type is in the excluded list. getItemOffsets adds the divider's
 * intrinsic height below each child (vertical) or its intrinsic width to the right (horizontal),
 * and onDraw paints the drawable into that same strip. The strip's position comes from the
 * decorated bounds plus the child's translation, so dividers follow animating items. Both paths
 * consult shouldSkip, so an excluded type gets neither space nor drawing. Without a theme
 * drawable, offsets are zero and nothing is drawn.
 */
package app.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute read in the constructor; index 0 of the resulting TypedArray holds the
     * divider drawable.
     */
    public static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    /**
     * Null when the theme lacks the attribute; onDraw and getItemOffsets both check this first.
     */
    public Drawable  divider;
    public int  orientation;
    public final List<Integer> excludedViewTypes;
    public final Rect bounds = new Rect();

    public DividerDecoration(Context context, int orientation, Integer... excludedViewTypes) {

        this.excludedViewTypes = Arrays.asList(excludedViewTypes);

        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        divider = typedArray.getDrawable(0);

        if (divider == null) {
            Log.w("DividerItem", "@android:attr/listDivider was not set in the theme used for this "
                + "DividerItemDecoration. Please set that attribute all call setDrawable()");
        }

        typedArray.recycle();

        // Only the two LinearLayoutManager constants are accepted, because onDraw and
        // getItemOffsets treat every non-VERTICAL value as horizontal.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException(
                "Invalid orientation. It should be either HORIZONTAL or VERTICAL");
        }

        this.orientation = orientation;
    }


    @Override
    public void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {

        // This guard also keeps drawHorizontal's call through getLayoutManager() from running on a
        // null manager.
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }

        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(canvas, parent);
        } else {
            drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(final Canvas canvas, final RecyclerView parent) {

        canvas.save();
        final int left;
        final int right;
        // When clipping to padding, dividers span only the padded width and are clipped to the
        // padded area, so one scrolling under the padding is cut off; otherwise they span the full
        // width.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right,
                parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldSkip(child, parent)) {
                continue;
            }

            // Example: decorated bottom 200 and translationY 10.4 give bottom 210; with a 2px
            // divider, top is 208, inside the strip getItemOffsets reserved below the child.
            parent.getDecoratedBoundsWithMargins(child, bounds);
            final int bottom = bounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        // Pairs with save above, undoing the clip so later drawing on this canvas is unclipped.
        canvas.restore();
    }

    private void drawHorizontal(final Canvas canvas, final RecyclerView parent) {

        canvas.save();
        final int top;
        final int bottom;
        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            canvas.clipRect(parent.getPaddingLeft(), top,
                parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = parent.getHeight();
        }

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (shouldSkip(child, parent)) {
                continue;
            }

            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
            // Divider sits at the child's right edge; e.g. right 300 with a 3px drawable gives
            // left 297.
            final int right = bounds.right + Math.round(child.getTranslationX());
            final int left = right - divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * True only when the view has an adapter position whose view type is excluded; a position of
     * -1 or a missing adapter never skips.
     */
    public final boolean shouldSkip(final View view, final RecyclerView parent) {

        final int pos = parent.getChildAdapterPosition(view);

        if (parent.getAdapter() != null && pos != -1) {
            final int adapterViewType = parent.getAdapter().getItemViewType(pos);
            return excludedViewTypes.contains(adapterViewType);
        }

        return false;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {

        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }

        // Space is added only on the trailing side, bottom or right, matching where onDraw paints.
        if (shouldSkip(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

}
