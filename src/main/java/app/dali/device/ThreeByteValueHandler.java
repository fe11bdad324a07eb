/*
 * Reads a three-byte unsigned value and stores it divided by 64 as the holder's level, so 6400
 * gives 100.0; the two highest values are skipped.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.UiUtils;

public final class ThreeByteValueHandler implements Loader.ByteCallback {
	public final ParameterHolder owner;

	public ThreeByteValueHandler(ParameterHolder owner) {
		this.owner = owner;
	}

	@Override
	public final void onBytes(byte[] data) {
		final ParameterHolder owner = this.owner;
		final long y = UiUtils.readUnsigned(data, 0, 3);
		if (y < 16777214L) {
			owner.level.value = y / 64.0;
		}
	}
}
