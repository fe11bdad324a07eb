package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.pages.SiteListCallback;

import app.util.Log2;
import app.util.UiUtils;

import java.util.Deque;
import java.util.LinkedList;

/**
* A BTLE device that communicates with a regular GATT protocol.
*/
public class GattConnection extends BtDevice
{
	/**
	 * Bits of pendingFlags: FLAG_CHARACTERISTICS is set once the connection is usable,
	 * FLAG_SERVICES once the request queue has been found empty.
	 */
	private static final int FLAG_CHARACTERISTICS	= 0x01;
	private static final int FLAG_SERVICES			= 0x02;
	
	/** Chain of requests for this device */
	public final Deque<DeviceAction> requestQueue = new LinkedList<DeviceAction>();

	/** Current owner callback */
	public OwnerCallback owner = null;
	
	/** Connection flags */
	public int pendingFlags = 0;
	
	/**
	* Callback interface for the owner.
	*/
	public interface OwnerCallback
	{
		
	}
	
	/**
	 * After the base reset, clears all connection flags and drops the owner together with every
	 * queued request.
	 */
	@Override
	public void onConnectionClosed()
	{
		super.onConnectionClosed();

		int queueDone = pendingFlags & FLAG_SERVICES;
		pendingFlags = 0;
		clearOwnerCallback();
	}
	
	/**
	 * When an owner is set, it must be a SiteListCallback, since it is cast without a check.
	 * Pending requests are discarded along with the owner.
	 */
	private void clearOwnerCallback()
	{
		if(owner != null)
		{
			((SiteListCallback)owner).owner.onConnectionChanged(false);
		}
		owner = null;
		requestQueue.clear();
	}
	
	/**
	 * Claims the connection only when the connection service and all three characteristics are
	 * present. In every other case, including a failed status, the base class handles discovery.
	 */
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)
	{
		boolean handled = false;

		if(status == BluetoothGatt.GATT_SUCCESS)
		{
			BluetoothGattService service = gatt.getService(BluetoothConnector.CONNECTION_SERVICE_UUID);
			
			if(service != null)
			{
				this.service = service;
				
				BluetoothGattCharacteristic characteristic1 = getCharacteristic(BluetoothConnector.CONNECTION_WRITE_UUID);
				BluetoothGattCharacteristic characteristic2 = getCharacteristic(BluetoothConnector.CONNECTION_NOTIFY_UUID);
				BluetoothGattCharacteristic characteristic3 = getCharacteristic(BluetoothConnector.CONNECTION_READ_UUID);
				
				if(characteristic1 != null && characteristic2 != null && characteristic3 != null)
				{
					handled = true;
					super.onConnectionOpened(gatt);
					pendingFlags |= FLAG_CHARACTERISTICS;

					// Starts draining the request queue immediately after the connection opens.
					scheduleQueue(0);
				}
			}
		}
		
		if(!handled)
		{
			super.onServicesDiscovered(gatt, status);
		}
	}
	
	/**
	* Creates a new connection.
	* 
	* @param manager Connector that owns the connection.
	*/
	public GattConnection(BluetoothConnector manager)
	{
		super(null, manager);
	}

	/**
	* Sends the next queued request.
	*/
	public final void sendNextRequest()
	{
		DeviceAction pending = requestQueue.poll();

		if(pending == null)
		{
			pendingFlags |= FLAG_SERVICES;
			maybeCloseGatt();
		}
		else
		{
			pending.callback = new UnitGridStyleAlt(this);
			// Every dispatched request gets 15000 ms (15 s) before it can time out.
			pending.timeoutMillis = 15000;
			pending.started = true;
			enqueueAction(pending);
		}
	}

	/**
	 * Restarts setup on an open handle. The MTU drops back to the 23-byte BLE default, and the
	 * connect timer restarts.
	 */
	@Override
	public synchronized void onGattClosed()
	{
		mtu = 23;
		
		if(this.gatt != null)
		{
			connectStartTime = System.currentTimeMillis();
			
			// requestMtu exists from API 21. When the request is accepted, discovery waits for
			// onMtuChanged; otherwise it starts right here.
			if(Build.VERSION.SDK_INT >= 21)
			{
				mtu = 158;
				
				// Services are discovered once the MTU has changed
				if(this.gatt != null && this.gatt.requestMtu(mtu))
				{
					return;
				}
				
				Log2.log(this + " mtu request failed");
			}
			
			if(this.gatt != null)
			{
				this.gatt.discoverServices();
			}
		}
	}

	/**
	 * Discovery follows the MTU exchange whatever its status, so a rejected MTU still leads to
	 * service discovery.
	 */
	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
	{
		super.onMtuChanged(gatt, mtu, status);
		
		synchronized(GattConnection.this)
		{
			if(this.gatt != null)
			{
				this.gatt.discoverServices();
			}
		}
	}

	@Override
	public void onConnectionOpened(BluetoothGatt gatt)
	{
		super.onConnectionOpened(gatt);
		pendingFlags |= FLAG_CHARACTERISTICS;

		scheduleQueue(0);
	}

	/**
	* Helper for sending a single packet to a characteristic.
	*/
	public static abstract class PacketWriteRequest extends DeviceAction
	{
		/**
		* Creates a new packet write request.
		* 
		* @param device Owner bluetooth device.
		*/
		public PacketWriteRequest(BtDevice device)
		{
			super(device);
		}

		/**
		 * Any failure (no GATT, no characteristic, value rejected, write not queued) removes the
		 * request and completes it with false. On success, completion waits for the write event in
		 * onEvent.
		 */
		@Override
		public void run(DeviceAction req)
		{
			BluetoothGatt gatt;
			boolean ok = false;

			// The characteristic is chosen outside the device lock, before the GATT handle is
			// read.
			req.characteristic = selectCharacteristic(req.device);

			synchronized(req.device)
			{
				gatt = req.device.gatt;

				if(gatt != null && req.characteristic != null)
				{
					Log2.log("writePacket characteristic=" + req.characteristic.getUuid());
					byte[] packet = buildPacket();

					if(req.characteristic.setValue(packet))
					{
						Log2.log("writePacket setValue ok, data=" + UiUtils.toHex(packet));
						req.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						ok = gatt.writeCharacteristic(characteristic);
					}
				}
			}
			
			if(!ok)
			{
				req.device.removeAction(req, true);
				
				if(req.callback != null)
				{
					req.callback.onResult(false);
				}
			}
		}
		
		@Override
		public boolean onEvent(DeviceAction req, GattEvent evt)
		{
			// Only a write confirmation on the same characteristic instance (reference comparison)
			// completes the request; other events are left unhandled.
			boolean found = false;
			
			if(evt.characteristic == req.characteristic)
			{
				switch(evt.type)
				{
					case Event_didWriteValueForCharacteristic:
					{
						found = true;
				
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
			
			return found;
		}
		
		/**
		* Selects a characteristic to be used for this packet.
		* 
		* @param device Bluetooth device owner.
		* @return Selected characteristic.
		*/
		public abstract BluetoothGattCharacteristic selectCharacteristic(BtDevice device);
		
		/**
		* Creates the packet for this request.
		*/
		public abstract byte[] buildPacket();
	}
}
