package app.pages;

import android.content.Intent;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * Result of the camera permission request a page makes before taking or picking a picture: when
 * granted, the page starts the camera or gallery intent; the result comes back to the page's
 * onActivityResult under requestCode.
 */
public final class CameraPermissionCallback implements BooleanCallback {
    public final Popover page;
    public final Intent intent;
    public final int requestCode;

    public CameraPermissionCallback(Popover page, Intent intent, int requestCode) {
        this.page = page;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            Log2.log(page + " camera permission denied");
            return;
        }
        if (page.isAdded()) {
            page.startActivityForResult(intent, requestCode);
        }
    }
}
