package app.ui.list;

import android.graphics.drawable.Drawable;

/**
 * Section title with an illustration, drawn by SectionHeaderWithIconRenderer.
 */
public class IconListItem extends ListItem {
    public final Drawable icon;

    public IconListItem(int id, String text, Drawable icon) {
        super(id, text);
        this.icon = icon;
    }
}
