package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.dali.device.DaliDevice;

/**
 * Action of a DALI device row on DaliDevicePage: the device's detail page opens.
 */
public final class DeviceRowClickListener implements BooleanCallback {
    public final DaliDevicePage page;
    public final DaliDevice device;

    public DeviceRowClickListener(DaliDevicePage page, DaliDevice device) {
        this.page = page;
        this.device = device;
    }

    @Override
    public final void onResult(boolean result) {
        page.openDetails(device);
    }
}
