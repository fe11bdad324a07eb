package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;

import app.util.Log2;

/**
* Reconnects a GATT connection and logs the result.
*/
public final class ReconnectTask implements Runnable
{
	public final BluetoothGatt gatt;

	public ReconnectTask(final BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	@Override
	public final void run() {
		// Logs whether connect() accepted the reconnect; the result is not acted on.
		Log2.log("reconnect " + this.gatt.connect());
	}
}
