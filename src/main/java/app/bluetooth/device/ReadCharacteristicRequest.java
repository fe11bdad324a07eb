package app.bluetooth.device;

import app.bluetooth.device.gateway.GatewayDevice;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

/**
* Request to read a specific characteristic.
*/
public class ReadCharacteristicRequest extends DeviceAction
{
	/**
	* Creates a new request.
	* 
	* @param owner Owner device.
	* @param device Device the request is executed on.
	*/
	public ReadCharacteristicRequest(BtDevice owner, BtDevice device)
	{
		super(device);
	}

	@Override
	public void onTimeout(DeviceAction req)
	{
		if(req.callback != null)
		{
			req.callback.onResult(false);
		}
	}

	@Override
	public void run(DeviceAction request)
	{
		boolean success = false;
		// Legacy devices are read through the command characteristic, all others through the
		// status characteristic.
		request.characteristic = request.device.getCharacteristic(request.device.legacyUuids ? BluetoothConnector.COMMAND_UUID : BluetoothConnector.STATUS_UUID);

		synchronized(request.device)
		{
			if(request.characteristic != null && request.device.gatt != null)
			{
				// Legacy devices first get a command packet; the actual read is started in
				// onEvent once that write is confirmed.
				if(request.device.legacyUuids)
				{
					final PacketWriter packetWriter = new PacketWriter(request.device, 2, 2, true, 6);

					try
					{
						packetWriter.writeByte(9);
					}
					catch(final Exception ex)
					{
						// Ignored.
					}

					// Only gateway devices consume a packet sequence number; other devices send 0.
					success = packetWriter.send(request.characteristic, 2, ((request.device instanceof GatewayDevice) ? request.device.nextPacketSeq() : 0));
				}
				else
				{
					success = request.device.gatt.readCharacteristic(request.characteristic);
				}
			}
		}
		
		if(!success)
		{
			request.device.removeAction(request, true);
			
			if(request.callback != null)
			{
				request.callback.onResult(false);
			}
		}
	}
	
	@Override
	public boolean onEvent(DeviceAction request, GattEvent evt)
	{
		boolean found = false;
		
		if(evt.characteristic == request.characteristic)
		{
			if(request.device.legacyUuids && (evt.type == GattEventType.Event_didWriteValueForCharacteristic))
			{
				// Starts the read after the legacy command write; the event counts as handled only
				// when the read could not be queued.
				found = !request.device.gatt.readCharacteristic(request.characteristic);
			}
			else if(evt.type == GattEventType.Event_didUpdateValueForCharacteristic)
			{
				found = true;
				// Marked done before the response is handled, so a timeout firing meanwhile does
				// nothing.
				request.done = true;

				request.handleResponse(evt, new ReadResultHandler(request));
			}
		}
		
		return found;
	}
}
