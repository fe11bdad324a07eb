/*
 * Holds one selectable page option. Equality covers label, key, selected, enabled and
 * selectionState, but not ui. A change in the selected or enabled flag therefore makes two options
 * unequal.
 */
package app.reboot.schedule;

import veldenia.ambi.pages.UI;

import app.recycler.ItemBinder;

import java.util.Objects;

public class PageOption {

    public final UI ui;
    public final String label;
    public final String key;
    public final boolean selected;
    public final boolean enabled;
    public final ItemBinder<PageOption> selectionState;

    public PageOption(UI ui, String label, String key, boolean selected, boolean enabled, ItemBinder<PageOption> selectionState) {
        this.ui = ui;
        this.label = label;
        this.key = key;
        this.selected = selected;
        this.enabled = enabled;
        this.selectionState = selectionState;
    }


    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;

        if (!(obj instanceof PageOption)) return false;

        PageOption item = (PageOption) obj;

        // The chain of != and !equals tests is negated, so the result is true only when all five
        // fields match. hashCode uses the same five fields.
        return !(selected != item.selected ||
                enabled != item.enabled  ||
                !Objects.equals(label, item.label) ||
                !Objects.equals(key, item.key) ||
                !Objects.equals(selectionState, item.selectionState));

    }

    @Override
    public int hashCode() {
        return Objects.hash(label, key, selected, enabled, selectionState);
    }
}
