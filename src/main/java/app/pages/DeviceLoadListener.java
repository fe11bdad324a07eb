package app.pages;

import app.bluetooth.device.Loader;
import app.dali.device.DaliDevice;

public final class DeviceLoadListener implements Loader.LoadListener {
    public final DaliDeviceFragment owner;
    public final DaliDevice device;
    public DeviceLoadListener(DaliDeviceFragment owner, DaliDevice device) {
        this.owner = owner;
        this.device = device;
    }
    @Override
    public final void onFinished(Loader loader) {
        owner.addGroupAndStatusRows(device);
    }
}
