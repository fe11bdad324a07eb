/*
 * Acts on the outcome of an SR detection request. On a detection with loader status 0, a device
 * without type 50, 51 or 52 is marked SR, bank 0x32 is added to the controller's bank list, and
 * the loader is attached to the device's loader. A device with one of those types loses the SR
 * mark and only has its model name read through a new PhilipsSrReader, and in both cases the
 * listener receives the updated device type.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

import java.util.Collections;

public final class PhilipsDetectionHandler implements Loader.LoadListener {
    public final MemoryReadController manager;
    public final boolean detected;
    public final DaliDevice device;
    public final DeviceListener listener;

    public PhilipsDetectionHandler(MemoryReadController manager, boolean detected, DaliDevice device, DeviceListener listener) {
        this.manager = manager;
        this.detected = detected;
        this.device = device;
        this.listener = listener;
    }

    @Override
    public final void onLoaded(Loader loader2) {
        MemoryReadController manager = this.manager;
        boolean detected = this.detected;
        DaliDevice device = this.device;
        DeviceListener listener = this.listener;

        // A positive detection with a null device does nothing, not even the log line.
        if (detected && loader2 != null && loader2.status == 0) {
            if (device != null) {
                if (!(device.hasType("51") || device.hasType("52") || device.hasType("50"))) {
                    device.addType("SR");
                    manager.bankList.addAll(Collections.singletonList(0x32));
                    device.loader.attach(loader2, true);
                } else {
                    device.removeType("SR");
                    PhilipsSrReader sr = new PhilipsSrReader(device);
                    sr.listener = listener;
                    loader2.close();
                    sr.readModelName(loader2);
                }
                if (listener != null) {
                    listener.onDeviceValue(device, "device_type", device.getDeviceType());
                }
            }
        } else {
            Log2.debug("Not a Philips SR driver");
        }
    }
}
