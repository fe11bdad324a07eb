package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

/**
 * The user's answer to updating the firmware of the next device of ExtendedUpgradePage: yes starts
 * the prepared update process with the page following its progress; no drops it, and the next
 * tick picks a device again.
 */
public final class GearResultCallback implements BooleanCallback {
    public final ExtendedUpgradePage page;

    public GearResultCallback(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean confirmed) {
        ExtendedUpgradePage page = this.page;
        if (page.firmwareUpdate == null) {
            return;
        }
        if (!confirmed) {
            Log2.log(page + " firmware update declined");
            page.firmwareUpdate = null;
            return;
        }
        page.firmwareUpdate.pendingStep = page;
        page.firmwareUpdate.start();
    }
}
