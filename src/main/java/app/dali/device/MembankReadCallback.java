/*
 * Receives a memory bank read result, logs either the byte count or a failure, and stores the
 * bytes in the controller's deviceMBData.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.ErrorLog;

public final class MembankReadCallback implements Loader.DataCallback {
    public final MemoryReadController manager;
    public final int bank;
    public final int address;

    public MembankReadCallback(MemoryReadController manager, int bank, int address) {
        this.manager = manager;
        this.bank = bank;
        this.address = address;
    }

    @Override
    public final void onData(boolean success, byte[] b) {
        MemoryReadController manager = this.manager;
        int bank = this.bank;
        int address = this.address;

        if (success) {
            ErrorLog.appendAndLog(ErrorLog.newBuilder("Read of MEMBANK ", bank, " at #", address, " DONE ").append(b.length), " bytes");
        } else {
            ErrorLog.appendAndLog(ErrorLog.newBuilder("Read of MEMBANK ").append(bank).append(" at #").append(address), " FAILED");
        }
        // The bytes are stored on failure too; after MembankDataHandler fails, they are only the
        // header bytes.
        manager.deviceMBData = b;
    }
}
