package app.pages;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;

import app.control.Unit;

public final class ActionConfirmListener implements BooleanCallback {
    public final DevicePage page;
    public final Device device;
    public final DeviceViewHolder callback;

    /**
     * Nothing happens unless checkFirmware accepts the device and unit. The callback's begin runs
     * before pairing, and force goes to pairToNetwork. A non-Bluetooth device reports a failed replace
     * at once, through the same result listener.
     */
    @Override
    public final void onResult(boolean force) {
        ReplaceResultListener replaceResultListener;
        DevicePage devicePage = this.page;
        Device device = this.device;
        DeviceViewHolder actionCallback = this.callback;
        if (devicePage.checkFirmwareSupported(device, devicePage.pairingUnit, actionCallback)) {
            actionCallback.hold();
            devicePage.bluetooth.pairingRejected = true;
            Unit targetDomain = devicePage.targetFixture;
            replaceResultListener = new ReplaceResultListener(devicePage, actionCallback);
            if (device.hasDevice()) {
                ((BtDevice) device).pairToNetwork(targetDomain, force, replaceResultListener);
            } else {
                replaceResultListener.onResult(false);
            }
        }
    }

    public ActionConfirmListener(DevicePage devicePage, Device device, DeviceViewHolder actionCallback) {
        page = devicePage;
        this.device = device;
        callback = actionCallback;
    }
}
