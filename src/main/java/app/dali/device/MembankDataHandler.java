/*
 * Completes a memory bank read that was split in two: data holds the header bytes already read,
 * the loader holds the rest, and the callback receives both joined. On failure the callback gets
 * success false with the header bytes alone.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;
import app.util.ErrorLog;

public final class MembankDataHandler implements Loader.LoadListener {
    public final byte[] data;
    public final int bank;
    public final int address;
    public final Loader.DataCallback callback;

    public MembankDataHandler(byte[] data, int bank, int address, Loader.DataCallback callback) {
        this.data = data;
        this.bank = bank;
        this.address = address;
        this.callback = callback;
    }

    @Override
    public final void onLoaded(Loader l) {
        byte[] data = this.data;
        int bank = this.bank;
        int address = this.address;
        Loader.DataCallback callback = this.callback;

        boolean success = l.success;
        byte[] result = data;
        // Joining needs exactly three header bytes, matching the follow-up that MembankSizeHandler
        // starts at 3. For example, 24 further bytes give a 27-byte result with the header first.
        if (success && data.length == 3) {
            byte[] membankData = l.getData();
            byte[] rv = new byte[membankData.length + 3];
            System.arraycopy(data, 0, rv, 0, 3);
            System.arraycopy(membankData, 0, rv, 3, membankData.length);
            result = rv;
        }
        Log2.debug(ErrorLog.newBuilder("MB", bank, " data on A", address, ": ").append(UiUtils.toHex(data)).toString());
        callback.onData(success, result);
    }
}
