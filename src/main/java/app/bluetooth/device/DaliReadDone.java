/*
 * Logs a finished DALI memory bank read and hands the response to its callback only when the
 * status is 0.
 */
package app.bluetooth.device;

import app.util.Log2;

/**
* Passes the result of a DALI memory bank read to its callback.
*/
public final class DaliReadDone implements Loader.LoadListener
{
	public final int bank;
	public final int offset;
	public final int length;
	public final Loader.ByteCallback callback;

	public DaliReadDone(final int bank, final int offset, final int length, final Loader.ByteCallback callback) {
		this.bank = bank;
		this.offset = offset;
		this.length = length;
		this.callback = callback;
	}

	@Override
	public final void onLoaded(final Loader loader) {
		// The range shown is inclusive, so offset 4 with length 8 is logged as [4..11].
		Log2.log("DALIRequest: READ Membank FINISHED: #" + this.bank + " [" + this.offset + ".."
				+ (this.offset + this.length - 1) + "], request:" + loader);

		if (this.callback != null && loader.status == 0)
		{
			this.callback.onBytes(loader.getResponse());
		}
		else
		{
			Log2.log("MB read failed: " + loader);
		}

		// The loader is finished and released on both success and failure, so it must not be used
		// after this call.
		loader.finish();
		loader.release();
	}
}
