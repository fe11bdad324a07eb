package app.bluetooth.device;

/**
* Marks a request as timed out and removes it from its device.
*/
public final class RequestFinisher implements Runnable
{
	public final BtDevice device;
	public final DeviceAction request;

	public RequestFinisher(final BtDevice device, final DeviceAction request) {
		this.device = device;
		this.request = request;
	}

	/**
	 * Has no effect once the request is done. Otherwise done is set before removal so that later
	 * events treat the request as finished.
	 */
	@Override
	public final void run() {
		if (!this.request.done)
		{
			this.request.timedOut = true;
			this.request.done = true;
			this.device.removeAction(this.request, true);
			this.request.onTimeout(this.request);
		}
	}
}
