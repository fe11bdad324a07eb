package app.pages;

import app.control.BitmapSource;

import java.util.List;

/**
 * Receives the items picked on ScenePickerPage, in the order of the list.
 */
public interface ListCallback {
    void onSelected(List<? extends BitmapSource> selected);
}
