package app.dali.device;

import app.bluetooth.device.Loader;

/**
 * Memory bank 1 (luminaire data, from offset 0) read from the device: kept as the device's bank 1
 * and parsed.
 */
public final class GearDetailsFallback implements Loader.ByteCallback {
    public final Dali2DeviceReader reader;

    public GearDetailsFallback(Dali2DeviceReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        reader.device.setMemoryBank(1, data);
        reader.parseDeviceInfo(data, 0);
    }
}
