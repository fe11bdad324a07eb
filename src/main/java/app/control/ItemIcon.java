package app.control;

import android.graphics.Bitmap;

/**
 * Something an invitation grants access to and that has its own icon: a network or a site.
 */
public interface ItemIcon {
    /** The icon shown beside the item in invitation lists. */
    Bitmap getIcon();
}
