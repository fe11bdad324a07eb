/*
 * Contract for writing an item's data into a given view.
 */
package app.recycler;

import android.view.View;

public interface ItemBinder<T> {
    void bind(T item, View parent);
}
