/*
 * Checks the response to a DALI lock request and records an error on the loader if it is short,
 * failed or has the wrong trailing bytes. A null response sets no error.
 */
package app.bluetooth.device;

/**
* Verifies the DTR/DTR1 values returned after setting a lock.
*/
public final class DaliLockCheck implements Loader.LoadListener
{
	public final int expectedValue;

	public DaliLockCheck(final int expectedValue) {
		this.expectedValue = expectedValue;
	}

	@Override
	public final void onLoaded(final Loader loader) {
		String msg = null;
		final int expectedValue = this.expectedValue;
		final byte[] data = loader.getResponse();

		if (data != null)
		{
			final int length = data.length;

			if ((length < 2) || (loader.status != 0))
			{
				msg = "setLock - len < 2 || status != OK";
			}
			else if ((data[length - 2] != 3) || (data[length - 1] != expectedValue))
			{
				msg = "setLock - DTR/DTR1 mismatch after I/O";
			}

			if (msg != null)
			{
				loader.setError(msg);
			}
		}
	}
}
