/*
 * Reacts to an accepted drag prompt by putting the gallery into edit mode. refreshActions runs
 * only when the page was not already editing. Every photo holder enters edit mode, and the page
 * becomes the grid's drag listener when a grid exists. A rejection changes nothing.
 */
package app.pages;

import android.widget.ListView;

import app.bluetooth.device.BooleanCallback;

public final class ListDragCallback implements BooleanCallback {
    public final GalleryFragment owner;

    public ListDragCallback(GalleryFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean accepted) {
        GalleryFragment page = this.owner;

        if (accepted) {
            if (!page.editMode) {
                page.editMode = true;
                page.refreshActions();
            }

            for (PhotoView holder : page.holders) {
                holder.enterEditMode();
            }

            ListView listView = page.gridView;
            if (listView != null) {
                listView.setOnDragListener(page);
            }
        }
    }
}
