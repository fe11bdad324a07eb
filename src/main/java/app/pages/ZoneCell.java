package app.pages;

import android.view.View;

/**
 * The holder of one scene tile of the scene grid, kept as the tile view's tag. reset drops the
 * tile's pressed and selected look.
 */
public final class ZoneCell {
    public final View view;

    public ZoneCell(View view) {
        this.view = view;
        view.setTag(this);
    }

    /**
     * The holder of a tile view, or null for a view that is no tile.
     */
    public static ZoneCell from(View view) {
        Object tag = view != null ? view.getTag() : null;
        return tag instanceof ZoneCell ? (ZoneCell) tag : null;
    }

    public void reset() {
        view.setPressed(false);
        view.setSelected(false);
        view.setAlpha(1.0F);
    }
}
