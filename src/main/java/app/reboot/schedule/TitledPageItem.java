/*
 * Holds one titled page entry: its index, key, title and a selection binder. Equality and hashing
 * use key and title together. ui, index and selectionState are ignored, so two entries with the
 * same key but different titles are unequal.
 */
package app.reboot.schedule;

import veldenia.ambi.pages.UI;

import app.recycler.ItemBinder;

import java.util.Objects;

public class TitledPageItem {

    public final UI ui;
    public final int index;
    public final String key;
    public final String title;
    public final ItemBinder<TitledPageItem> selectionState;


    public TitledPageItem(UI ui, int index, String key, String title, ItemBinder selectionState) {
        this.ui = ui;
        this.index = index;
        this.key = key;
        this.title = title;
        this.selectionState = selectionState;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if(!(obj instanceof TitledPageItem)) return false;

        final TitledPageItem item = (TitledPageItem) obj;
        return  !(!Objects.equals(key, item.key) ||
                !Objects.equals(title, item.title));
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, title);
    }
}
