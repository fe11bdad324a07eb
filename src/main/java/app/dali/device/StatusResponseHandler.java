/*
 * Applies the replies of a batched DALI status query to the bus devices, pairing the i-th error
 * and response bytes with the i-th queried address. It adds the number of updated devices to the
 * StatusTask and refreshes the unit registry if any device changed. It then completes the request
 * and counts it.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.Registry;
import app.control.Unit;
import app.util.Log2;

import java.util.Locale;

/** DALI STATUS response from a single bus unit */
public final class StatusResponseHandler implements Loader.LoadListener {
	public final StatusTask owner;
	public final byte[] addresses;

	public StatusResponseHandler(StatusTask owner, byte[] statusAddresses) {
		this.owner = owner;
		this.addresses = statusAddresses;
	}

	@Override
	public final void onLoaded(Loader request) {
		final StatusTask owner = this.owner;
		final byte[] aa = this.addresses;
		Log2.debug("STATUS responses: " + aa
			+ " <-- "  +request.getResponses()
			+ " /err: " +request.getErrors());
		owner.state = 2;
		if (aa == null || aa.length == 0) {
			Log2.debug("unexpected status response A");
			return;
		}
		byte[] st = request.getErrors();
		if (st == null) {
			Log2.debug("unexpected empty responseStatus");
			return;
		}
		final Unit unit = request.unit;
		if (unit == null) {
			Log2.debug("unexpected no unit");
			return;
		}

		DaliBus b = unit.getDaliDevice();
		if (b == null) {
			Log2.debug("unexpected no bus");
			return;
		}

		// Addresses or error bytes beyond the shorter of the two arrays are ignored.
		final int imax = Math.min(st.length, aa.length);
		int cacheUpdateCount = 0;
		for (int i = 0; i < imax; i++) {
			byte ss = st[i];
			byte[] data = null;
			// Example: errors [0, 4, 1] for A3, A5 and A7 give A3 a one-byte status from the
			// responses, skip A5 because 4 has neither low bit set, and log A7 and set its status
			// to null.
			if (ss == 0) {
				byte[] pp = request.getResponses();
				if (pp == null || i >= pp.length) data = null;
				else data = new byte[]{ pp[i] };
			} else if ((ss & 3) == 0) continue;
			else Log2.debug(String.format(Locale.US, "%s Error {%d} status read #%d on A%d", request.label, ss, i, aa[i]));

			final DaliDevice device = b.findActiveDevice(aa[i]);
			if (device != null) {
				device.setStatus(data);
				cacheUpdateCount++;
			} else Log2.debug(owner + ": handleStatusResult: unexpected: device missing");
		}

		if (cacheUpdateCount > 0) {
			owner.updateCount += cacheUpdateCount;
			Unit u = b.host.unit;
			if (u != null) {
				Registry r = u.getUnitDetails();
				if (r != null) r.refresh(false, true);
			}
		}

		request.markCompleted();
		request.notifyCompleted();
		owner.requestCount++;
	}
}
