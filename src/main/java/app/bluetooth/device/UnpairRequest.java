package app.bluetooth.device;

import app.bluetooth.device.gateway.GatewayDevice;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

/**
* Request to unpair a network.
*/
public class UnpairRequest extends DeviceAction 
{
	/** Owner device */
	public final BtDevice owner;
	
	/** Unpair listener */
	public final UnpairListener listener;
	
	/**
	* Creates a request to unpair a device.
	* 
	* @param owner Owner device.
	* @param device Device the request is executed on.
	* @param listener Listener that should be notified of unpair results.
	*/
	public UnpairRequest(BtDevice owner, BtDevice device, UnpairListener listener)
	{
		super(device);
		
		this.owner = owner;
		this.listener = listener;
	}

	/**
	 * Gateway owners send the unpair command at once. Other owners first enable notifications, and
	 * the command follows once onEvent sees the descriptor update.
	 */
	@Override
	public void run(DeviceAction request)
	{
		boolean ok;

		request.characteristic = request.device.getCharacteristic(BluetoothConnector.UNPAIR_UUID);
		
		if(owner instanceof GatewayDevice)
		{
			if(listener != null)
			{
				listener.onUnpairState(UnpairState.UnpairStateStarting);
			}
			
			ok = unpairViaGateway(request);
		}
		else
		{
			ok = enableNotifications();
		}
		
		if(ok)
		{
			waitForCompletion();
		}
		else
		{
			// On failure the request is removed, the listener told, and the GATT close requested.
			request.device.removeAction(request, true);
			
			if(listener != null)
			{
				listener.onUnpairState(UnpairState.UnpairStateFailed);
			}
			
			request.device.maybeCloseGatt();
		}
	}
	
	@Override
	public void onTimeout(DeviceAction req)
	{
		if(listener != null)
		{
			listener.onUnpairState(UnpairState.UnpairStateFailed);
		}
		
		req.device.maybeCloseGatt();
	}

	/**
	 * Polls the connection. A lost GATT fails the request, and an owner whose network and unit ids
	 * are both 0 counts as unpaired.
	 */
	@Override
	public synchronized void onTimer()
	{
		if(device.gatt == null)
		{
			done = true;
			device.removeAction(this, true);

			if(UnpairRequest.this.listener != null)
			{
				UnpairRequest.this.listener.onUnpairState(UnpairState.UnpairStateFailed);
			}
		}
		else if(timer != null)
		{
			if(!done)
			{
				if(owner.networkId == 0 && owner.unitId == 0)
				{	
					done = true;
					
					if(UnpairRequest.this.listener != null)
					{
						device.setUnit(null);
						UnpairRequest.this.listener.onUnpairState(UnpairState.UnpairStateSucceeded);
					}
					
					device.maybeCloseGatt();
					device.removeAction(this, true);
				}
			}
		}
	}
	
	@Override
	public boolean onEvent(DeviceAction req, GattEvent evt)
	{
		boolean result = false;

		synchronized(UnpairRequest.this)
		{
			// Events are ignored once done or when no characteristic was found.
			if(done || req.characteristic == null)
			{
				return false;
			}
			
			if((req.descriptor == null) || (req.descriptor != evt.descriptor) || (evt.type != GattEventType.Event_didUpdateNotificationStateForCharacteristic))
			{
				// Gateway owners learn of success from a wasUnpaired event that carries no
				// characteristic.
				if(evt.type == GattEventType.Event_wasUnpaired && evt.characteristic == null && owner instanceof GatewayDevice)
				{
					req.done = true;
					req.cancelTimer();

					if(listener != null)
					{
						req.device.setUnit(null);
						listener.onUnpairState(UnpairState.UnpairStateSucceeded);
					}
					
					return true;
				}
				
				if(evt.characteristic == req.characteristic)
				{
					switch(evt.type)
					{
						case Event_didWriteValueForCharacteristic:
						{
							// Non-gateway owners report Starting only now; gateway owners already
							// did so in run.
							if(listener != null)
							{
								if(!(owner instanceof GatewayDevice))
								{
									listener.onUnpairState(UnpairState.UnpairStateStarting);
								}
							}
							
							break;
						}
						
						case Event_didChangedValueForCharacteristic:
						{
							if(!(owner instanceof GatewayDevice))
							{
								req.done = true;
								req.cancelTimer();

								final byte[] identity = req.device.identity(req.characteristic.getValue());
								// Success needs a non-empty identity whose first byte is nonzero;
								// null, empty or a leading zero means failure.
								if ((identity != null) && (identity.length > 0) && (identity[0] != 0)) {
									if (listener != null)
									{
										req.device.setUnit(null);
										listener.onUnpairState(UnpairState.UnpairStateSucceeded);
									}
								} else if (listener != null) {
									listener.onUnpairState(UnpairState.UnpairStateFailed);
								}
								
								req.device.maybeCloseGatt();
								
								result = true;
							}
							
							break;
						}
					}
				}
			}
			else
			{
				// Notifications are enabled, the unpair command can be sent
				if(result = !unpairViaGateway(req))
				{
					req.done = true;
					req.device.maybeCloseGatt();
					
					if(listener != null)
					{
						listener.onUnpairState(UnpairState.UnpairStateFailed);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	* Sends the unpair command packet.
	* 
	* @param req Current request.
	* @return Result of the request.
	*/
	public final boolean unpairViaGateway(DeviceAction req)
	{
		boolean ok = false;
		final PacketWriter packetWriter = new PacketWriter(req.device, 2, 2, true, 6);
		
		try
		{
			packetWriter.writeByte(3);
		}
		catch(Exception e)
		{
			return ok;
		}
		
		synchronized(req.device)
		{
			ok = packetWriter.send(req.characteristic, 2, ((req.device instanceof GatewayDevice) ? req.device.nextPacketSeq() : 0));
		}
		
		return ok;
	}
}
