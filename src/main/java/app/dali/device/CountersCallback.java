/*
 * Decodes a memory bank reply holding two unsigned counters: bytes 1 to 6 scaled by 10 to the
 * signed byte 0, and bytes 8 to 11 scaled by 10 to byte 7. Each scaled counter goes to the owner
 * under its own key.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.UiUtils;

/**
 * Stores two scaled counter values read from a memory bank.
 */
public final class CountersCallback implements Loader.ByteCallback {
    public final Dali2DeviceReader owner;
    public final String firstKey, secondKey;

    public CountersCallback(Dali2DeviceReader owner, String firstKey, String secondKey) {
        this.owner = owner;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    @Override
    public final void onBytes(byte[] data) {
        DataSink sink = owner;
        String firstKey = this.firstKey, secondKey = this.secondKey;
        long x = UiUtils.readUnsigned(data, 1, 6);
        long xx = UiUtils.readUnsigned(data, 8, 4);
        double xs = StrictMath.pow(10, (double) data[0]);
        double xxs = StrictMath.pow(10, (double) data[7]);
        // The two highest raw values of each field (from 2^48 - 2, or 2^32 - 2 below) are not
        // stored; e.g. raw 5 with exponent byte -1 is stored as 0.5.
        if (x < 281474976710654L) {
            sink.putValue(firstKey, x * xs, null);
        }

        if (xx < 4294967294L) {
            sink.putValue(secondKey, xx * xxs, null);
        }
    }
}
