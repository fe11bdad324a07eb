/*
 * Marks the start of an energy counter read for one address by logging it and labelling the loader
 * request; unlike the gear and lamp detail steps, it does not complete the request.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

public final class EnergyCountersReadStep implements Loader.LoadListener {
	public final int address;

	public EnergyCountersReadStep(int address) {
		this.address = address;
	}

	@Override
	public final void onLoaded(Loader request) {
		final int address = this.address;
		Log2.verbose("DALI2DeviceReader: readEnergyCounters START A" + address);
		request.label = "DALI2DeviceReader: readEnergyCounters A" + address;
	}
}
