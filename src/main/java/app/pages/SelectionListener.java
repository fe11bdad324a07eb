/*
 * Copies the first selected entry's value into the owner's selection and marks the owner changed;
 * an empty selection changes nothing.
 */
package app.pages;

import java.util.List;

public final class SelectionListener implements ItemCallback {
    public final ListFragment owner;


    public SelectionListener(ListFragment owner) {
        this.owner = owner;
    }


    @Override
    public final void onSelectionChanged(List list) {
        if (!list.isEmpty()) {
            ListFragment.Entry entry = (ListFragment.Entry) list.get(0);
            owner.selection.current = entry.value;
            owner.changed = true;
        }
    }

}
