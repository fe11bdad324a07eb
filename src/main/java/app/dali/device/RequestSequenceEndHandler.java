/*
 * Runs at the end of a request sequence and sets the task state to 2. When a finished request is
 * given, it passes that request's unit to the reader's onUnitProcessed, which for an
 * EnergyCounterReader writes power and energy into the registry.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

/** callback issued at the end of the request sequence */
public final class RequestSequenceEndHandler implements Loader.LoadListener {
	public final UnitReader bus;
	public final UnitReader request;

	public RequestSequenceEndHandler(UnitReader bus, UnitReader request) {
		this.bus = bus;
		this.request = request;
	}

	@Override
	public final void onLoaded(Loader doneRequest) {
		final UnitReader bus = this.bus;
		NetworkTask request = this.request;
		request.state = 2;
		if (doneRequest == null) {
			Log2.debug("End of request sequence: " + request);
		} else {
			Log2.debug(request + ": finished on unit " + doneRequest.unit);
			bus.onUnitProcessed(doneRequest.unit);
		}
	}
}
