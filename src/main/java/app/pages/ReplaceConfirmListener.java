package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.pages.UI;

/**
 * After the admin role check of "replace" on the lamp page: opens the nearby devices for the
 * lamp's network with the lamp as the target, so a device of the same fixture offers "replace
 * with this device".
 */
public final class ReplaceConfirmListener implements BooleanCallback {
    public final LampPage page;

    public ReplaceConfirmListener(LampPage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean granted) {
        LampPage page = this.page;
        if (!granted || page.unit == null) {
            return;
        }
        Popover popover = Popover.newPopover(DevicePage.class.getName(), page.parentPopover, null, null);
        UI.openPage(popover, "DevicePage", true, true);
        DevicePage devicePage = (DevicePage) popover;
        devicePage.setPairingTarget(page.unit.controller, null);
        devicePage.targetFixture = page.unit;
    }
}
