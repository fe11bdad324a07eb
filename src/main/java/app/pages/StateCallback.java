/*
 * Opens the controller's device menu for the stored item after the prompt answers. The accepted
 * flag is ignored, so either answer leads to the menu.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliDevice;

public final class StateCallback implements BooleanCallback {
    public final SiteRoleController owner;
    public final DaliDevice item;

    public StateCallback(SiteRoleController owner, DaliDevice item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(boolean accepted) {
        owner.showDeviceMenu(item);
    }
}
