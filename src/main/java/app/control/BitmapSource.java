/*
 * Declares read-only accessors for an item's bitmap, together with its name, subtitle, icon path
 * and count.
 */
package app.control;

import android.graphics.Bitmap;

public interface BitmapSource {
    int getCount();

    String getIconPath();

    String name();

    Bitmap getBitmap();

    String getSubtitle();
}
