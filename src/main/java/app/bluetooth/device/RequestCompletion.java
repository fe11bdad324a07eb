/*
 * Reports the outcome of a request as bytes: the request's result on success, or null after
 * closing the GATT connection.
 */
package app.bluetooth.device;

/**
* Passes the result of a request to a byte array callback.
*/
public final class RequestCompletion implements BooleanCallback
{
	public final BtDevice device;
	public final DeviceAction request;
	public final ByteArrayCallback callback;

	public RequestCompletion(final BtDevice device, final DeviceAction request, final ByteArrayCallback callback) {
		this.device = device;
		this.request = request;
		this.callback = callback;
	}

	@Override
	public final void onResult(final boolean success) {
		if (success)
		{
			final byte[] result = this.request.result;

			if (result != null)
			{
				if (this.callback != null)
				{
					this.callback.onValue(result);
				}

				// On success the GATT connection stays open, and the early return skips the close.
				return;
			}
		}

		this.device.maybeCloseGatt();

		if (this.callback != null)
		{
			this.callback.onValue(null);
		}
	}
}
