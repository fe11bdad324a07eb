/*
 * On a true result, switches the photo fragment into editing: sets the flag, puts the photo view
 * in edit mode when there is one, then refreshes toolbar and content; false does nothing.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

public final class CompletionListener implements BooleanCallback {
    public final BigPhotoFragment page;

    @Override
    public final void onResult(boolean result) {
        BigPhotoFragment bigPhotoFragment = this.page;
        if (result) {
            bigPhotoFragment.editing = true;
            PhotoView photoView = bigPhotoFragment.photoView;
            if (photoView != null) {
                photoView.enterEditMode();
            }
            bigPhotoFragment.refreshToolbar();
            bigPhotoFragment.refreshContent();
        }
    }

    public CompletionListener(BigPhotoFragment bigPhotoFragment) {
        this.page = bigPhotoFragment;
    }
}
