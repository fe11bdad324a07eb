package app.pages;

import android.content.DialogInterface;
import android.graphics.Rect;

import app.core.bluetooth.Device;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

/**
 * OK of the "unpair the lamp now" question on the lamp page: opens the unpair page for the lamp's
 * device, which guides the user through pressing the device's button. (Not the Bluetooth
 * UnpairListener interface of app.bluetooth.device, which reports the unpair states.)
 */
public final class UnpairListener implements DialogInterface.OnClickListener {
    public final LampPage page;

    public UnpairListener(LampPage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LampPage page = this.page;
        Device device = page.unit.getOrCreateDevice();
        if (device == null) {
            return;
        }
        Rect size = Popover.createRect(320, 440);
        Popover popover = Popover.newPopover(UnpairPage.class.getName(), page.parentPopover, null, size);
        UI.openPage(popover, "unpairPage", true, true);
        UnpairPage unpairPage = (UnpairPage) popover;
        unpairPage.device = device;
        unpairPage.bluetoothConnector = Casa.instance.bluetoothConnector;
    }
}
