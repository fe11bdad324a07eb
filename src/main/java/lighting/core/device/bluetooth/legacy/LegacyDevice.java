package lighting.core.device.bluetooth.legacy;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.BtDevice;
import app.control.UnitAddress;

/**
 * A device with the legacy firmware, reached through the legacy service UUIDs. A gateway of
 * this kind needs the network login before it accepts commands.
 */
public class LegacyDevice extends BtDevice {

    public LegacyDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
        this.legacyUuids = true;
    }
}
