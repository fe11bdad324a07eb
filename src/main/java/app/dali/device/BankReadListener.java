package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

/**
 * End of a memory bank read of the scan: the bank's bytes, which the read steps collected in the
 * controller, go to the bank's handler; a failed request hands over no data.
 */
public final class BankReadListener implements Loader.LoadListener {
    public final MemoryReadController session;
    public final int bank;
    public final int address;
    public final MemoryBankReadCallback handler;

    public BankReadListener(MemoryReadController session, int bank, int address, MemoryBankReadCallback handler) {
        this.session = session;
        this.bank = bank;
        this.address = address;
        this.handler = handler;
    }

    @Override
    public final void onLoaded(Loader l) {
        MemoryReadController session = this.session;
        if (session.currentAddress != address) {
            Log2.debug("Read MB" + bank + " @ A" + address + ": scan moved on to A" + session.currentAddress);
            return;
        }
        boolean success = l != null && l.success;
        handler.onData(success, success ? session.deviceMBData : null);
    }
}
