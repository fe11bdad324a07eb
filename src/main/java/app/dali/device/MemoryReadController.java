package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemoryReadController {
	public void abort()
	{
		// In state 1, setState ignores every transition except to 2.
		state = 1;
		if (currentRequest != null) {
			final Loader req = currentRequest;
			final DaliBus daliBus = bus;
			if (daliBus != null) {
				Log2.debug("DALIBus: abort IO " + req);
				final Loader active = daliBus.activeRequest;
				// A request that is not active is unlinked from the chain behind the active one;
				// if not found, the chain stays as it is.
				if (active != req) {
					// unlink the request from the queue
					Loader prev = active;
					while (true) {
						if (prev == null) break;
						Loader following = prev.next;
						if (following == req) {
							prev.next = req.next;
							break;
						}
						prev = following;
					}
				} else {
					// An active request cut off during I/O sets abortPending; then the next
					// request becomes active.
					if (daliBus.ioInProgress) {
						daliBus.abortPending = true;
						Log2.debug("DALIBus: interrupted during I/O; next request will be delayed");
						daliBus.pollActiveRequest();
					}
					daliBus.activeRequest = req.next;
				}
				req.release();
			}
			// Cleared whether or not a bus was present to release the request.
			currentRequest = null;
		}
		bankList.clear();
	}

	public void setState(int i)
	{
		if (state == 1 && i != 2) {
			return;
		}
		// Without an attached unit, neither state nor schedule changes.
		Unit u = bus.host.unit;
		if (u == null) {
			return;
		}
		state = i;
		// The step is posted on the unit's handler with no delay instead of running inline.
		UiUtils.postDelayed(u.getHandler(), new SessionTask(this), 0);
	}

	public void start(DaliBus bus) {
		this.bus = bus;
		Unit u = bus.host.unit;
		if (u != null) {
			String p = u.fixtureType.model;
			// Units without DALI capability go straight to state 6; state 2 first keeps the
			// state-1 guard from blocking it.
			if (p == null || !p.contains("DALI")) {
				lastAddress = -1;
				state = 2;
				setState(6);
				return;
			}
		}
		state = 1;
		setState(2);
	}

	/**
	 * Prepares {@link #currentDevice} and sets {@link #retryLimit} according to the given address
	 */
	public void selectAddress(int address)
	{
		currentAddress = address;
		final DaliDevice found = bus.findActiveDevice(address);
		// Lookup order: active device, then by key, else a new device added to the bus.
		DaliDevice device = found != null ? found : bus.devicesByKey.get(DaliDevice.keyFor(address));
		if (device == null) {
			device = new DaliDevice(bus, address, null);
			bus.addDevice(device);
		}
		this.currentDevice = device;
		// Addresses 0..7 get defaultRetries (4 by default); the others get at most 2.
		retryLimit = address < 8 ? defaultRetries : Math.min(2, defaultRetries);
	}

	public void nextAddress()
	{
		final int address = currentAddress;
		// The scan stops at the lower of lastAddress and addressLimit, then moves to state 6.
		if (address < lastAddress && address < addressLimit) {
			beginScanAddress(address + 1);
		} else setState(6);
	}

	/**
	 * All queued banks of the current device are read: the listener is told and the scan moves to
	 * the next address.
	 */
	public void completeDevice()
	{
		DeviceListener l = callback;
		if (l != null) {
			l.onDeviceDone(currentDevice);
		}
		nextAddress();
	}

	/**
	 * The status pass is through: the last address that answered becomes {@link #lastAddress}, and
	 * the bank reads start at the given address (state 6 when none answered).
	 */
	public void finishScan(int address)
	{
		lastAddress = lastProcessed;
		if (lastAddress < address) {
			setState(6);
			return;
		}
		beginScanAddress(address);
	}

	public final void beginScanAddress(int address) {
		selectAddress(address);
		// bankList=[0,1]
		bankList.clear();
		// Banks 0 and 1 are queued for every address.
		bankList.addAll(Arrays.asList((Integer[]) new Integer[]{0, 1}));
		setState(4);
	}

	public Loader currentRequest;
	public DaliDevice currentDevice;
	public final List<Integer> bankList;
	public int currentAddress;
	/** Address the status pass starts at. */
	public int firstAddress;
	public int lastAddress;
	/** Last address that answered the status query cleanly; -1 before any. */
	public int lastProcessed;
	/** Set to go on with the status pass after a failed query. */
	public boolean ignoreErrors;
	/** Set to take a bank the device already holds instead of reading it again. */
	public boolean useCache;
	public byte[] deviceMBData;
	public int addressLimit;
	public int timeoutCount;
	public int retryLimit;
	public int retryCount;
	public int defaultRetries;
	public DeviceListener callback;
	public int state;
	public boolean paused;
	public boolean ioActive;
	public DaliBus bus;

	public MemoryReadController(DaliBus unit) {
		bus = unit;
		retryCount = 0;
		timeoutCount = 8;
		addressLimit = 63;
		lastAddress = 63;
		defaultRetries = 4;
		bankList = new ArrayList();
	}
}
