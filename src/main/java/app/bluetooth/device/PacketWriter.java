package app.bluetooth.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import app.bluetooth.device.gateway.GatewayDevice;
import app.control.Network2;

import app.util.ByteWriter;
import app.util.ChecksumCalculator;
import app.util.ErrorLog;
import app.util.Log2;

/**
* Helper class for writing packets.
*/
public class PacketWriter extends ByteWriter
{
	/** Packet header length */
	public final int headerLength;
	
	/** Real packet size */
	public final int packetSize;

	/** Data payload */
	public int dataLength;

	/**
	 * encrypted is true exactly when the device is a GatewayDevice.
	 */
	public final BtDevice device;
	public final boolean encrypted;
	public final int keyType;
	public boolean flag;

	/**
	* Creates a writer with a 16 byte packet size.
	* 
	* @param device Device that owns the writer.
	* @param current Command written into the header.
	* @param keyType Key type.
	*/
	public PacketWriter(BtDevice device, int current, int keyType)
	{
		// Fixed 16-byte buffer with a one-byte header.
		super(16);

		encrypted = device instanceof GatewayDevice;
		this.packetSize = 16;
		this.device = device;
		this.keyType = keyType;
		headerLength = 1;
		
		writeHeader(current);
	}
	
	/**
	* Creates a writer with the given packet size.
	* 
	* @param device Device that owns the writer.
	* @param keyType Key type.
	* @param size Requested packet size.
	* @param sealed Sealing status (true for sealed block, false for an open one).
	* @param command Command ID written into the header of open encrypted packets.
	*/
	public PacketWriter(BtDevice device, int keyType, int size, boolean sealed, int command)
	{
		// Open packets to a gateway that are larger than 16 bytes get a buffer 16 bytes smaller
		// than packetSize, e.g. size 40 gives a 24-byte buffer. Every other case uses size
		// unchanged.
		super(((device instanceof GatewayDevice) && !sealed && (size > 16)) ? (size - 16) : size);

		encrypted = device instanceof GatewayDevice;
		packetSize = size;
		this.device = device;
		this.keyType = keyType;
		
		// Header length is 4 for gateways, 1 for legacy devices and 0 otherwise; send() places the
		// checksum right after it.
		if(encrypted)
		{
			headerLength = 4;
		}
		else if(device.legacyUuids)
		{
			headerLength = 1;
		}
		else
		{
			headerLength = 0;
		}

		writeHeader(encrypted ? (sealed ? -1 : command) : -1);
	}
	
	/**
	 * current == -1 means no command byte. dataLength is the size of the zeroed area after the
	 * header that send() later fills with the checksum.
	 */
	public final void writeHeader(int current)
	{
		try
		{
			if(encrypted)
			{
				writeInt(0);
				dataLength = 16;

				if(current != -1)
				{
					writeByte(current);
				}
			}
			else
			{
				if(current != -1)
				{
					if(!device.legacyUuids)
					{
						writeByte(current);
					}
					else
					{
						// For legacy devices the key-type header and reserved area come first
						// (recursive call with -1), and the command byte follows them.
						writeHeader(-1);
						writeByte(current);
						
						return;
					}
				}
				
				if(device.legacyUuids)
				{
					writeByte(keyType - 1);
					
					// Case 2 reserves 6 zero bytes with dataLength 4, and case 3 reserves 18 with
					// dataLength 16. For a legacy device send() writes the sequence at
					// headerLength + dataLength, e.g. 1 + 4 = 5.
					switch(keyType - 1)
					{
						case 2:
						{
							writeInt(0);
							writeShort(0);
							
							dataLength = 4;
							
							break;
						}
						
						case 3:
						{
							writeLong(0);
							writeLong(0);
							writeShort(0);
							
							dataLength = 16;
							
							break;
						}
					}
				}
				else
				{
					// Non-legacy key type 2 gets no reserved area. Other key types reserve 4 bytes
					// without a command and 16 bytes with one.
					if(keyType != 2)
					{
						if(current == -1)
						{
							writeInt(0);
							
							dataLength = 4;
						}
						else
						{
							writeLong(0);
							writeLong(0);
							
							dataLength = 16;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log2.error(this + " writeHeader " + e, e);
		}
	}

	/**
	* Sends this packet via Bluetooth 4.x LE.
	* 
	* @param charact Destination characteristics.
	* @param type Write type used for packets that fit into the packet size.
	* @param packetSeq Packet sequence number.
	* @return Success status of this request (true if the request was successfully queued, false otherwise).
	*/
	public boolean send(BluetoothGattCharacteristic charact, int type, int packetSeq)
	{
		// Gateway packets are passed to the device's onPayload handler; all others get a checksum
		// computed with the network key.
		if(encrypted)
		{
			device.onPayload(this, packetSeq);
		}
		else
		{
			Network2 network = device.network;
			byte[] key = null;
			
			// Case 4, unmatched types, a missing network and an empty key all leave key unset, so
			// the packet goes out with its reserved area still zero.
			switch(keyType - 1)
			{
				case 4:
				{
					break;
				}
				
				case 2:
				{
					key = (network != null) ? network.visitorKey : null;
					break;
				}
				
				case 3:
				{
					key = (network != null) ? network.managerKey : null;
					break;
				}
			}
			
			if((key != null) && (key.length > 0))
			{
				if(device.legacyUuids)
				{
					// Written before the checksum so that the sequence number is covered by it.
					writeIntAt(packetSeq, (headerLength + dataLength));
				}

				try
				{
					ChecksumCalculator crc = new ChecksumCalculator(key);
					// Covers the first 8 nonce bytes plus everything after the reserved area.
					// Example: legacy, header 1, dataLength 4, 12-byte packet checks bytes 5..11,
					// and the first 4 result bytes land in bytes 1..4.
					crc.update(device.sessionNonce, 0, 8);
					crc.update(getBuffer(), (headerLength + dataLength), (size() - headerLength - dataLength));

					byte[] crcData = new byte[16];
					crc.finish(crcData);

					byte[] buffer = getBuffer();

					if(buffer != null)
					{
						System.arraycopy(crcData, 0, buffer, headerLength, dataLength);
					}
				}
				catch(Exception ex)
				{
					ErrorLog.logError("BtDevice.calculateCRC failed ", ex, ex);
				}
			}
		}

		boolean ok = false;

		if(charact != null)
		{
			byte[] result = toByteArray();
			
			if(charact.setValue(result))
			{
				// Payloads longer than packetSize always use the default write type; only packets
				// that fit use the caller's type.
				charact.setWriteType((result.length > packetSize) ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : type);

				BluetoothGatt gatt = device.gatt;

				if(gatt != null && gatt.writeCharacteristic(charact))
				{
					ok = true;
				}
			}
		}

		return ok;
	}
}
