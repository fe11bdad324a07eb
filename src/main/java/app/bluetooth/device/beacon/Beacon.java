package app.bluetooth.device.beacon;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.gatt.GattDevice;
import app.control.UnitAddress;

/**
 * A battery beacon: it advertises and is paired like a lamp, and units near it react to its
 * signal (see the network's beacon settings and BeaconCalibrationPage).
 */
public class Beacon extends GattDevice {

    public Beacon(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }
}
