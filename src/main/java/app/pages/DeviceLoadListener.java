/*
 * Load listener that asks the site role controller to show status rows for the device captured at
 * construction once loading is reported; it ignores the loader argument.
 */
package app.pages;

import app.bluetooth.device.Loader;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliDevice;

public final class DeviceLoadListener implements Loader.LoadListener {
    public final SiteRoleController owner;
    public final DaliDevice device;
    public DeviceLoadListener(SiteRoleController owner, DaliDevice device) {
        this.owner = owner;
        this.device = device;
    }
    @Override
    public final void onLoaded(Loader loader) {
        owner.showStatusRows(device);
    }
}
