/*
 * When the loader finishes and the device has type 50, parses the cached bank 1 bytes from address
 * 0 with a new Dali2DeviceReader; if the device, the type or the bytes are missing, nothing
 * happens.
 */
package app.dali.device;

import app.bluetooth.device.Loader;

public final class Type50Handler implements Loader.LoadListener {
    public final DaliDevice device;

    public Type50Handler(DaliDevice device) {
        this.device = device;
    }

    @Override
    public final void onLoaded(Loader l) {
        DaliDevice device = this.device;

        if (device != null) {
            if (device.hasType("50")) {
                byte[] bytes = device.readBytes(1);
                if (bytes != null) {
                    new Dali2DeviceReader(device).parseDeviceInfo(bytes, 0);
                }
            }
        }
    }
}
