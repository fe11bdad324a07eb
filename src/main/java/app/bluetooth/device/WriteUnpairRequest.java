/*
 * Writes a sealed unpair command packet to the command characteristic. The request finishes on
 * that characteristic's write confirmation, or fails at once if the send cannot be queued. A
 * timeout closes GATT and reports false.
 */
package app.bluetooth.device;

import app.control.Network2;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

/**
* Request to write to unpair characteristics.
*/
public class WriteUnpairRequest extends DeviceAction
{
	/** Owner device. */
	public final BtDevice owner;

	/** Command value */
	public final int unpairCommand;

	/**
	* Creates a new request.
	* 
	* @param owner Owner device.
	* @param device Device the request is executed on.
	* @param command Unpair type.
	*/
	public WriteUnpairRequest(BtDevice owner, BtDevice device, int command)
	{
		super(device);

		this.owner = owner;
		unpairCommand = command;
	}

	@Override
	public void run(DeviceAction request)
	{
		boolean success = false;
		request.characteristic = request.device.getCharacteristic(BluetoothConnector.COMMAND_UUID);
		
		synchronized(request.device)
		{
			if(request.characteristic != null)
			{
				Network2 network = owner.network;
				// Key type 3 is used when the owner's network is loaded, and 2 otherwise.
				int type = ((network != null) && network.isLoaded()) ? 3 : 2;
				
				// Because the packet is sealed, the header gets no command byte and the command
				// argument 6 goes unused.
				final PacketWriter packetWriter = new PacketWriter(request.device, type, 16, true, 6);
				
				try
				{
					// The payload is the byte 10 followed by the unpair command.
					packetWriter.writeByte(10);
					packetWriter.writeByte(unpairCommand);
				}
				catch(final Exception ex)
				{
					// Ignored.
				}
				
				success = packetWriter.send(request.characteristic, 2, request.device.nextPacketSeq());
			}
		}
		
		if(!success)
		{
			// Reached when the characteristic is missing or the packet could not be queued.
			request.fail();
		}
	}
	
	@Override
	public void onTimeout(DeviceAction req)
	{
		req.device.maybeCloseGatt();
		
		if(req.callback != null)
		{
			req.callback.onResult(false);
		}
	}
	
	@Override
	public boolean onEvent(DeviceAction req, GattEvent evt)
	{
		boolean result = false;
		
		if(evt.characteristic == req.characteristic)
		{
			switch(evt.type)
			{
				case Event_didWriteValueForCharacteristic:
				{
					result = true;
					
					req.done = true;
					// GATT is closed before the callback runs.
					req.device.maybeCloseGatt();

					if(req.callback != null)
					{
						req.callback.onResult(true);
					}
					
					break;
				}
				
				default:
					break;
			}
		}
		
		return result;
	}	
}
