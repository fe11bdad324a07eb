package app.ui.list;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Placeholder of an empty list: an illustration, a message and an optional action button
 * (EmptyListRenderer).
 */
public class EmptyListItem {
    public final Drawable icon;
    public final String text;
    public final String action;
    public final View.OnClickListener actionListener;

    public EmptyListItem(Drawable icon, String text) {
        this(icon, text, null, null);
    }

    public EmptyListItem(Drawable icon, String text, String action, View.OnClickListener actionListener) {
        this.icon = icon;
        this.text = text;
        this.action = action;
        this.actionListener = actionListener;
    }
}
