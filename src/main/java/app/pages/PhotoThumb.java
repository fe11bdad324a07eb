package app.pages;

import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import veldenia.sylvania.R;

import app.control.Unit;
import app.control.Region;
import app.util.UiUtils;

/**
 * A lamp marker on a PhotoView: a round view over the photo at its region's place, tagged with
 * this thumb and filled with the lamp's colour. Taps go to the PhotoView while the thumb is
 * enabled; a long press selects it in the standalone editor and opens the lamp's controls
 * otherwise. While selected in the standalone editor, detector moves the region with the finger
 * and sets consumed.
 */
public class PhotoThumb implements View.OnClickListener, View.OnLongClickListener, View.OnLayoutChangeListener {
    public final Region region;
    public final ViewGroup container;
    public final PhotoView owner;
    public final TextView view;
    public final GestureDetector detector;
    public boolean selected;
    public boolean enabled;
    public boolean consumed;
    public boolean longPressForwarded;

    public PhotoThumb(Region region, ViewGroup container, PhotoView owner) {
        this.region = region;
        this.container = container;
        this.owner = owner;
        this.enabled = true;
        this.view = new TextView(owner.activity);
        view.setTag(this);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        container.addView(view, new ViewGroup.LayoutParams(0, 0));
        this.detector = new GestureDetector(owner.activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return move(distanceX, distanceY);
            }
        });
        ImageView image = owner.photoImage;
        if (image != null) {
            image.addOnLayoutChangeListener(this);
        }
        refresh();
    }

    /**
     * Moves the selected thumb's region by a finger movement in pixels, keeping it on the photo.
     */
    public final boolean move(float distanceX, float distanceY) {
        ImageView image = owner.photoImage;
        RectF bounds = region.bounds;
        if (!selected || !owner.editMode || owner.galleryView != null || image == null || bounds == null
                || image.getWidth() == 0 || image.getHeight() == 0) {
            return false;
        }
        float dx = -distanceX / image.getWidth();
        float dy = -distanceY / image.getHeight();
        dx = Math.max(-bounds.left, Math.min(1.0f - bounds.right, dx));
        dy = Math.max(-bounds.top, Math.min(1.0f - bounds.bottom, dy));
        region.setBounds(new RectF(bounds.left + dx, bounds.top + dy, bounds.right + dx, bounds.bottom + dy));
        consumed = true;
        refresh();
        return true;
    }

    /**
     * Places the view over the photo at the region's centre, sized by the region's width, and
     * paints it in the lamp's colour; a selected thumb gets a highlighted border.
     */
    public final void refresh() {
        ImageView image = owner.photoImage;
        RectF bounds = region.bounds != null ? region.bounds : new RectF(0.4f, 0.4f, 0.6f, 0.6f);
        float density = owner.activity.getResources().getDisplayMetrics().density;
        int width = image != null ? image.getWidth() : 0;
        int height = image != null ? image.getHeight() : 0;
        int size = Math.max(Math.round(bounds.width() * width), Math.round(24 * density));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && (params.width != size || params.height != size)) {
            params.width = size;
            params.height = size;
            view.setLayoutParams(params);
        }
        if (image != null) {
            view.setX(image.getX() + bounds.centerX() * width - size / 2.0f);
            view.setY(image.getY() + bounds.centerY() * height - size / 2.0f);
        }
        Unit unit = region.unit;
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(unit != null ? 0xff000000 | unit.getDisplayColor() : 0xff808080);
        background.setStroke(Math.round(2 * density), selected
                ? UiUtils.getColor(owner.activity, R.color.highlightColor) : 0xffffffff);
        view.setBackground(background);
        view.setAlpha(unit != null && unit.online ? 1.0f : 0.5f);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        view.setSelected(selected);
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (enabled) {
            owner.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        longPressForwarded = false;
        if (!enabled) {
            return false;
        }
        if (owner.editMode && owner.galleryView == null) {
            owner.setSelectedItem(this);
            consumed = true;
            return true;
        }
        Unit unit = region.unit;
        if (unit != null && owner.activity.ui != null) {
            owner.activity.ui.showControls(unit, true, null);
            return true;
        }
        return false;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        refresh();
    }

    public void dispose() {
        ImageView image = owner.photoImage;
        if (image != null) {
            image.removeOnLayoutChangeListener(this);
        }
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setTag(null);
        container.removeView(view);
    }

    @Override
    public String toString() {
        return "PhotoThumb(" + (region.unit != null ? region.unit.name() : null) + ")";
    }
}
