/*
 * Stores an operating time and a pair of limits taken from a five-byte reply.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.UiUtils;

public final class OperatingTimeHandler implements Loader.ByteCallback {
	public final ParameterHolder owner;

	public OperatingTimeHandler(ParameterHolder owner) {
		this.owner = owner;
	}

	@Override
	public final void onBytes(byte[] data) {
		final ParameterHolder owner = this.owner;
		final long y = UiUtils.readUnsigned(data, 0, 3);
		if (y < 16777214L) {
			// Minutes become seconds, so 90 gives 5400; even the largest accepted value times 60
			// still fits in an int.
			owner.operatingTime.seconds = ((int) y) * 60;
		}
		int i1 = (int) UiUtils.readUnsigned(data, 3, 1);
		int i2 = (int) UiUtils.readUnsigned(data, 4, 1);
		// Two zero bytes are treated as unset and stored as 255 and 255.
		if (i1 == 0 && i2 == 0) {
			i1 = 255;
			i2 = 255;
		}
		owner.limits.lower = i1;
		owner.limits.upper = i2;
	}
}
