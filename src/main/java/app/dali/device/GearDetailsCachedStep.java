package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

/**
 * readGearDetails with a usable cached memory bank 1: its luminaire data is parsed again in turn
 * with the queued reads instead of reading the bank from the device.
 */
public final class GearDetailsCachedStep implements Loader.LoadListener {
    public final Dali2DeviceReader reader;
    public final int address;
    public final byte[] data;

    public GearDetailsCachedStep(Dali2DeviceReader reader, int address, byte[] data) {
        this.reader = reader;
        this.address = address;
        this.data = data;
    }

    @Override
    public final void onLoaded(Loader request) {
        Log2.debug("DALI2DeviceReader: readGearDetails A" + address + ": use cached MB1");
        reader.parseDeviceInfo(data, 0);
    }
}
