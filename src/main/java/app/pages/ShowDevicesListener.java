package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.pages.UI;

/**
 * "Show devices" button of the scan help prompt (nothing found after some seconds): opens the
 * nearby devices page.
 */
public final class ShowDevicesListener implements DialogInterface.OnClickListener {
    public final UI page;

    public ShowDevicesListener(UI page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The button closes the prompt itself, so the handle is only dropped here.
        page.scanHelpDialog = null;
        page.openNearbyDevices(null, null);
    }
}
