/*
 * Logs the unit of a finished status request and sets the owning StatusTask's state to 2, without
 * looking at any response data.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.Unit;
import app.util.Log2;

public final class StatusDoneHandler implements Loader.LoadListener {
	public final StatusTask owner;

	public StatusDoneHandler(StatusTask owner) {
		this.owner = owner;
	}

	@Override
	public final void onLoaded(Loader request) {
		Unit u = request.unit;
		Log2.debug("DALI STATUS: done with " + u);
		owner.state = 2;
	}
}
