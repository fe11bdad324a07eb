package app.bluetooth.device.extended;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.control.UnitAddress;
import app.core.bluetooth.device.secure.SecureBtDevice;

/**
 * A secure device with the extended firmware grade. It takes coordinates as fixed 4-byte numbers
 * in the time packet, acknowledges state frames one by one and may stage a firmware image for
 * activation (getPendingVersion).
 */
public class ExtendedDevice extends SecureBtDevice {

    public ExtendedDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }
}
