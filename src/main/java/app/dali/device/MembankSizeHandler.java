/*
 * Takes a bank's size from its header reply and queues a read of the rest of the bank, so that
 * MembankDataHandler can join both parts for the callback. Nothing further is sent when the bank
 * is reported absent, the size byte is missing or the size is out of range.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;
import app.util.ErrorLog;

public final class MembankSizeHandler implements Loader.LoadListener {
    public final int bank;
    public final Loader.MemoryLayout layout;
    public final int address;
    public final Loader.DataCallback callback;

    public MembankSizeHandler(int bank, Loader.MemoryLayout layout, int address, Loader.DataCallback callback) {
        this.bank = bank;
        this.layout = layout;
        this.address = address;
        this.callback = callback;
    }

    @Override
    public final void onLoaded(Loader l) {
        int bank = this.bank;
        Loader.MemoryLayout ml = this.layout;
        int address = this.address;
        Loader.DataCallback callback = this.callback;

        byte[] data = l.getData();

        // Status bit 0 set with no bytes means the bank is not available.
        if ((l.status & 1) != 0 && (data == null || data.length == 0)) {
            ErrorLog.appendAndLog(ErrorLog.newBuilder("MB").append(bank), " is n/a");
            return;
        }
        int sizeOffset = ml.sizeOffset + 0;
        if (data == null || data.length <= sizeOffset) {
            return;
        }

        byte[] data2 = data.clone();
        // The stored byte is one less than the size, so 0x1A gives 27; bank 0 is then capped at
        // 27.
        int bankSize = (data[sizeOffset] & 0xFF) + 1;
        Log2.debug("Full Membank size: " + bankSize);
        if (bank == 0) {
            // limit size to defined structure size.
            bankSize = Math.min(bankSize, 27);
        }
        // A size byte of 0xFF gives 256 and is rejected, as is any size below 4.
        if (bankSize < 4 || bankSize > 0xFF || data2.length < 3) {
            ErrorLog.appendAndLog(ErrorLog.newBuilder("Membank ").append(bank).append(" appears not-present "), UiUtils.toHex(data));
            return;
        }
        l.flush();
        l.close();
        // The 3 header bytes are already held, so the follow-up loads bankSize − 3 bytes, for
        // example 24 for a 27-byte bank.
        int loadSize = bankSize - 3;
        l.send(address, bank, 3, loadSize);
        if (callback != null) {
            l.addListener(new MembankDataHandler(data2, bank, address, callback));
        }
    }
}
