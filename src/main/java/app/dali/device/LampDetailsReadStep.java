/*
 * Logs and labels a lamp details read for one address and completes the loader request
 * immediately.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

public final class LampDetailsReadStep implements Loader.LoadListener {
	public final int address;

	public LampDetailsReadStep(int address) {
		this.address = address;
	}

	@Override
	public final void onLoaded(Loader request) {
		final int address = this.address;
		Log2.verbose("DALI2DeviceReader: readLampDetails START A" + address);
		request.label = "DALI2DeviceReader: readLampDetails A" + address;

		request.markCompleted();
		request.notifyCompleted();
	}
}
