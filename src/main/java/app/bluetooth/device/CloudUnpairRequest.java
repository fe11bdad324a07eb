/*
 * Asks the cloud service for a device unpair over an HTTP GET, then waits for the unpair to
 * finish. Success is seen either as a successful write event on the request's characteristic or as
 * the owner's network and unit ids both reading zero when the timer fires. A timeout reports
 * false.
 */
package app.bluetooth.device;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.cloud.request.ResultCode;
import app.control.FirmwareGrade;

import app.util.UiUtils;

import java.util.Locale;

/**
* Request a cloud unpair.
*/
public class CloudUnpairRequest extends DeviceAction
{
	/** Owner Bluetooth device. */
	public final BtDevice owner;

	/**
	* Creates a request to unpair a device.
	* 
	* @param owner Owner device.
	* @param device Device the request is executed on.
	*/
	public CloudUnpairRequest(BtDevice owner, BtDevice device)
	{
		super(device);

		this.owner = owner;
	}

	@Override
	public void run(DeviceAction g)
	{
		final CloudConnector connector = owner.domain.cloudConnector;
		final BtDevice target = g.device;
		final UnpairAdminCallback unpairCallback = new UnpairAdminCallback(this, g);

		// Without a target or unit, the callback gets a failure at once and no request is sent.
		if(target != null && target.getUnit() != null)
		{
			String hash = UiUtils.toHex(target.sessionNonce);
			// Only extended-grade firmware adds the "/v2" path segment.
			String version = target.getFirmwareGrade() == FirmwareGrade.FirmwareGradeExtended ? "/v2" : "";
			// %012x pads the network id to 12 hex digits, so a networkId of 0x1A2B becomes
			// 000000001a2b.
			String uri = String.format(Locale.US, "fixture/unpair%s?hash=%s&address=%s&network=%012x&id=%d", version, hash,
				target.getUnit().getAddress(), Long.valueOf(target.networkId), Integer.valueOf(target.unitId));
			
			connector.sendRequest(uri, "retrieveUnpairKey " + uri + ": ", connector.domain.session, true, "GET", null, 4,
				unpairCallback);
		}
		else
		{
			unpairCallback.onResult(ResultCode.ResultFailed, null);
		}
	}

	@Override
	public void onTimeout(DeviceAction g)
	{
		final BooleanCallback callback = g.callback;

		if(callback != null)
		{
			callback.onResult(false);
		}

		g.device.maybeCloseGatt();
	}

	@Override
	public boolean onEvent(DeviceAction g, GattEvent h)
	{
		// Any other event returns false and is left for other handlers.
		final boolean b = h.type == GattEventType.Event_didWriteValueForCharacteristic && h.characteristic == g.characteristic;
		if (b)
		{
			boolean b2 = false;
			if (g.callback != null)
			{
				if (h.status == 0) {
					b2 = true;
				}
				// The unit is cleared only when a callback is set and the write status is 0.
				if (b2) {
					g.device.setUnit(null);
				}
				g.callback.onResult(b2);
			}
			g.done = true;
			g.device.maybeCloseGatt();
		}
		return b;
	}

	@Override
	public void onTimer()
	{
		if(timer != null)
		{
			if(!done)
			{
				// Both ids reading zero is taken as proof the unpair finished, even without a
				// write event.
				if(owner.networkId == 0 && owner.unitId == 0)
				{	
					done = true;
					
					if(callback != null)
					{
						device.setUnit(null);
						callback.onResult(true);
					}
					
					device.maybeCloseGatt();
					device.removeAction(this, true);
				}
			}
		}
	}
}
