/*
 * Packet write request that sends the text "save" to the save characteristic of the given GATT
 * connection.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

public class SaveConfigCommand extends GattConnection.PacketWriteRequest {

    public final GattConnection service;

    public SaveConfigCommand(GattConnection service, BtDevice device) {
        super(device);
        this.service = service;
    }

    @Override
    public BluetoothGattCharacteristic selectCharacteristic(BtDevice device) {
        // Looks the characteristic up through the connection; the device argument is not used.
        return this.service.getCharacteristic(BluetoothConnector.SAVE_CHARACTERISTIC);
    }

    @Override
    public byte[] buildPacket() {
        return "save".getBytes();
    }
}
