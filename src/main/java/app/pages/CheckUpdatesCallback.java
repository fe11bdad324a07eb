package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

import veldenia.ambi.ui.Casa;

/**
 * Ends DevicePage's firmware update check: the page shows the versions found and reloads the
 * device list, whose rows then offer the updates. Runs the refresh on the UI thread.
 */
public final class CheckUpdatesCallback implements BooleanCallback, Runnable {
    public final DevicePage page;

    public CheckUpdatesCallback(DevicePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean success) {
        Log2.info(page + "checkForUpdates done " + success);
        Casa.instance.runOnUiThread(this);
    }

    @Override
    public final void run() {
        DevicePage page = this.page;
        page.devicesDirty = true;
        page.updateStatusText();
        if (page.checkUpdatesButton != null) {
            page.updateCheckButton();
        }
    }
}
