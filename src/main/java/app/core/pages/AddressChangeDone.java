package app.core.pages;

import app.bluetooth.device.Loader;
import app.dali.device.DaliDevice;
import app.util.Log2;

/**
 * After a short address change on the DALI device page: the rows are built again for the
 * device's new address, which also queries its status there.
 */
public final class AddressChangeDone implements Loader.LoadListener {
    public final SiteRoleController page;
    public final DaliDevice device;

    public AddressChangeDone(SiteRoleController page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onLoaded(Loader request) {
        Log2.debug("DALI address change done: " + device);
        if (page.device == device) {
            page.addAddressParameter();
        }
    }
}
