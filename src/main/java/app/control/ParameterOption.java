package app.control;

import android.graphics.Bitmap;

/**
 * One choice of a parameter: the text shown in the option picker and the value stored when it
 * is picked.
 */
public class ParameterOption implements BitmapSource {
    public final String text;
    public final String value;

    public ParameterOption(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    @Override
    public String name() {
        return text;
    }

    /**
     * Options have no count, icon or subtitle.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String toString() {
        return "ParameterOption(" + text + "=" + value + ")";
    }
}
