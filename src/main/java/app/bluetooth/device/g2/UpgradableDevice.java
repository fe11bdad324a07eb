package app.bluetooth.device.g2;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.gatt.GattDevice;
import app.control.UnitAddress;

/**
 * A device on the regular firmware grade whose hardware can take the extended firmware; the
 * network upgrade sends it the extended image.
 */
public class UpgradableDevice extends GattDevice {

    public UpgradableDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }
}
