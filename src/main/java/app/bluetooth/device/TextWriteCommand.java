/*
 * Packet write request that sends a string's bytes to the text characteristic of the given GATT
 * connection.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

public class TextWriteCommand extends GattConnection.PacketWriteRequest {

    public final GattConnection service;
    public final String payload;

    public TextWriteCommand(GattConnection service, BtDevice device, String payload) {
        super(device);
        this.service = service;
        this.payload = payload;
    }

    @Override
    public BluetoothGattCharacteristic selectCharacteristic(BtDevice device) {
        // Looks the characteristic up through the connection; the device argument is not used.
        return this.service.getCharacteristic(BluetoothConnector.TEXT_CHARACTERISTIC);
    }

    @Override
    public byte[] buildPacket() {
        // Encodes with the platform default charset; payload must be non-null here.
        return payload.getBytes();
    }
}
