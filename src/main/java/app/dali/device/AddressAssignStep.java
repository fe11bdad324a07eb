/*
 * Applies a pair of DALI address assignments once a loader request has finished, writing each
 * address to the device's address field and to its "address" string property.
 */
package app.dali.device;

import app.bluetooth.device.Loader;

public final class AddressAssignStep implements Loader.LoadListener {
	public final DaliDevice device;
	public final int address;
	public final DaliDevice newDevice;
	public final int newAddress;

	public AddressAssignStep(DaliDevice device, int address, DaliDevice newDevice, int newAddress) {
		this.device = device;
		this.address = address;
		this.newDevice = newDevice;
		this.newAddress = newAddress;
	}

	@Override
	public final void onLoaded(Loader request) {
		DaliDevice first = device;
		final int firstAddress = address;
		DaliDevice second = newDevice;
		int secondAddress = newAddress;
		String s;
		// The first device is optional and is skipped when null or not valid, while the second
		// device is always updated.
		if (first != null && first.isValid()) {
			first.address = firstAddress;
			s = Integer.toString(firstAddress);
			first.setString(s, "address");
		}
		second.address = secondAddress;
		s = Integer.toString(secondAddress);
		second.setString(s, "address");
	}
}
