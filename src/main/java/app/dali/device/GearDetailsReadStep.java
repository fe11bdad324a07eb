/*
 * Logs and labels a gear details read for one address, then marks the loader request completed and
 * notifies it at once, so nothing waits on a reply.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

public final class GearDetailsReadStep implements Loader.LoadListener {
	public final int gearAddress;

	public GearDetailsReadStep(int gearAddress) {
		this.gearAddress = gearAddress;
	}

	@Override
	public final void onLoaded(Loader request) {
		final int address = gearAddress;
		Log2.verbose("DALI2DeviceReader: readGearDetails START A" + address);
		request.label = "DALI2DeviceReader: readGearDetails A" + address;
		request.markCompleted();
		request.notifyCompleted();
	}
}
