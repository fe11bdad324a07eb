/*
 * Decodes a light-source diagnostics bank reply into named values on the device reader, after
 * first storing the raw bank under header 206 and posting a section title to the listener.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.BaseBus;
import app.util.UiUtils;

public final class LampDiagnosticsReader implements Loader.ByteCallback {
	public final Dali2DeviceReader device;

	public LampDiagnosticsReader(Dali2DeviceReader device) {
		this.device = device;
	}

	@Override
	public final void onBytes(byte[] data) {
		Dali2DeviceReader device = this.device;
		BaseBus control = device.device;
		if (control.setField(data, DaliDevice.headerFor(206))) {
			control.setMode(true);
		}
		final DeviceListener cb = device.listener;
		if (cb != null) cb.onDeviceText(device.device, "_MB206_title", "", "Light Source diagnostics (DT52):");

		int ofs = 0;
		if (data == null || data.length == 0) return;
		// limit is the last valid index, and each field is read only when its last byte lies
		// within it; the two highest values of each width are skipped.
		int limit = (data.length + ofs) - 1;

		long t;
		if (limit >= 17) {
			t = UiUtils.readUnsigned(data, 14, 4);
			if (t < 4294967294L) device.putValue("lamp_time", t, null);
		}
		if (limit >= 9) {
			t = UiUtils.readUnsigned(data, 7, 3);
			if (t < 16777214) device.putValue("lamp_starts", t, null);
		}
		if (limit >= 30) {
			t = UiUtils.readUnsigned(data, 30, 1);
			if (t > 0 && t < 254) {
				// Example: a raw byte of 85 is stored as 25.0, while a raw 0 or any value of 254
				// or more is skipped.
				device.putValue("lamp_temperature", (double) (t - 60), null);
			}
		}
		if (limit >= 19) {
			t = UiUtils.readUnsigned(data, 18, 2);
			// Voltage is scaled by 1/10 and current by 1/1000, so raw 2400 gives 240.0 and raw 350
			// gives 0.35.
			if (t < 65534) device.putValue("output_voltage", t / 10., null);
		}
		if (limit >= 21) {
			t = UiUtils.readUnsigned(data, 20, 2);
			if (t < 65534) device.putValue("output_current", t / 1000., null);
		}

		device.parseLampStatus(true, 0, limit, 22, 5, data);
	}
}
