package app.bluetooth.device;

/**
* Notifies a listener that a DALI request has finished.
*/
public final class DaliCallbackRunner implements Runnable
{
	public final Loader request;
	public final Loader.LoadListener callback;

	public DaliCallbackRunner(final Loader request, final Loader.LoadListener callback) {
		this.request = request;
		this.callback = callback;
	}

	/**
	 * Runs the listener as a Runnable so the call can be scheduled; callback must not be null.
	 */
	@Override
	public final void run() {
		this.callback.onLoaded(this.request);
	}
}
