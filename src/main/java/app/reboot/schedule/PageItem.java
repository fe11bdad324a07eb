/*
 * Holds one page entry: its index, key, title, checked and enabled flags, and a selection binder.
 * Equality and hashing use only key. So two entries that differ in title, checked or enabled still
 * compare equal.
 */
package app.reboot.schedule;

import veldenia.ambi.pages.UI;

import app.recycler.ItemBinder;

import java.util.Objects;

public class PageItem {

    public final UI ui;
    public final int index;
    public final String key;
    public final String title;
    public final boolean checked;
    public final boolean enabled;
    public final ItemBinder<PageItem> selectionState;


    public PageItem(UI ui, int index, String key, String title, boolean checked, boolean enabled, ItemBinder selectionState) {
        this.ui = ui;
        this.index = index;
        this.key = key;
        this.title = title;
        this.checked = checked;
        this.enabled = enabled;
        this.selectionState = selectionState;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if(!(obj instanceof PageItem)) return false;

        final PageItem item = (PageItem) obj;
        return Objects.equals(key, item.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
