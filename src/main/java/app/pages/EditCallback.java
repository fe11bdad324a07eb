package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * Puts GalleryFragment into edit mode once the manager role is granted: the photos show their
 * delete buttons and can be dragged to a new place; "done" ends it again.
 */
public final class EditCallback implements BooleanCallback {
    public final GalleryFragment page;

    public EditCallback(GalleryFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        GalleryFragment page = this.page;
        if (!granted) {
            Log2.log(page + " edit photos: no manager access");
            return;
        }
        if (!page.editMode) {
            page.editMode = true;
            page.refreshActions();
        }
        for (PhotoView holder : page.holders) {
            holder.enterEditMode();
        }
        if (page.gridView != null) {
            page.gridView.setOnDragListener(page);
        }
    }
}
