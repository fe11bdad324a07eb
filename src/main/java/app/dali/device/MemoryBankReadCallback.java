/*
 * Handles the result of reading one memory bank during a MemoryReadController scan and picks the
 * scan's next state. A failed read, or a bank 0 reply of three bytes or fewer, skips to the next
 * address. Otherwise the length-prefixed payload goes to the listener, to the device identity
 * (bank 0) or to the device's stored banks. The state changes at the end are posted by setState
 * onto the unit's handler rather than run inside this callback.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.ErrorLog;
import app.util.Log2;
import app.util.UiUtils;

/** Callback activated after reading a memory bank */
public class MemoryBankReadCallback implements Loader.DataCallback {
	/** which address & MB we got the data from? */
	public final int bankIndex;
	public final int address;
	/** the source of the data */
	public final DaliDevice device;
	public final MemoryReadController state;
	public final DeviceListener callback;

	public MemoryBankReadCallback(
		MemoryReadController st, int bankIndex, int address, DaliDevice device, DeviceListener callback)
	{
		state = st;
		this.bankIndex = bankIndex;
		this.address = address;
		this.device = device;
		this.callback = callback;
	}

	@Override
	public void onData(final boolean finished, final byte[] data) {
		if (!finished) {	// ERROR
			ErrorLog.appendAndLog(ErrorLog.newBuilder("MemBank read failed: "), bankIndex);
			state.nextAddress();
			return;
		}
		final int m = data != null ? data.length : 0;
		Log2.debug(this + " process: Finished reading memory for A" + address + " MB" + bankIndex + ": " + UiUtils.toHex(data));
		if (m <= 3) {
			if (bankIndex == 0) {
				device.setMemoryReadable(false);
				device.setMemoryEmpty(true);
				state.nextAddress();
				return;
			}
		} else {
			// Byte 0 counts the bytes after it, so a 10-byte reply starts with 9; a mismatch is
			// only logged, and the first size+1 bytes are kept.
			final int size = data[0] & 255;
			int m2 = size + 1;
			if (size != m - 1) ErrorLog.appendAndLog(ErrorLog.newBuilder("expected MB size ").append(m2).append(", got ").append(m), " bytes");
			final byte[] payload = UiUtils.copyPrefix(data, m2);
			final DeviceListener cb = callback;
			if (cb != null) {
				cb.onMemoryBank(state.currentDevice, bankIndex, payload);
			} else if (bankIndex == 0) {
				DaliBus.updateIdentity(device, payload, cb);
				state.selectAddress(address);
			} else {
				device.setMemoryBank(bankIndex, payload);
			}
		}
		final MemoryReadController st2;
		// A short reply for any bank other than 0 also falls through to here.
		if (bankIndex == 1) {
			st2 = state;
			st2.setState(5);
		} else if (bankIndex == 50) {
			// Bank 50 of an SR device also starts a separate gear details read with a
			// ModelNameLogger.
			if (device.hasType("SR")) {
				PhilipsSrReader reader = new PhilipsSrReader(device);
				reader.listener = callback;
				reader.readGearDetails(new ModelNameLogger(device));
			}
			st2 = state;
			st2.setState(4);
		} else {
			st2 = state;
			st2.setState(4);
		}
	}
}
