/*
 * Runs when a queued DALI bus request finishes and advances the bus queue, a linked list that
 * starts at activeRequest and is chained through next.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;

public final class IoCompletionHandler implements Loader.LoadListener {
	public final DaliBus bus;
	/** next custom callback */
	public final Loader.LoadListener nextHandler;

	public IoCompletionHandler(DaliBus bus, Loader.LoadListener nextHandler) {
		this.bus = bus;
		this.nextHandler = nextHandler;
	}

	@Override
	public final void onLoaded(Loader finishingRequest) {
		DaliBus b = this.bus;
		Loader.LoadListener next = this.nextHandler;
		// Only the bus's current request may advance the queue; a finished request that is no
		// longer active is passed to the chained handler and then released.
		final boolean accepted = (finishingRequest == b.activeRequest);
		if (accepted) {
			Log2.debug("<< done handler >> of " + finishingRequest);
			b.ioInProgress = false;
		} else Log2.debug("CANCEL << done handler >> of " + finishingRequest);
		// The chained handler runs before any release, so it can still read the request.
		if (next != null) next.onLoaded(finishingRequest);
		if (!accepted) finishingRequest.release();
		else {
			final Loader future = finishingRequest.next;
			final Loader oldRequest = b.activeRequest;
			if (oldRequest != null) oldRequest.release();
			b.activeRequest = future;
			if (future != null) {
				Log2.verbose("Start next IO - " + b);
				future.start();
			} else Log2.verbose("IDLE - " + b);
		}
	}
}
