package app.device;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BtDevice;
import app.control.Unit;

/**
 * The device of a unit that has no live Bluetooth connection yet: built from what the network
 * file knows about the unit (address, fixture, firmware, unit id).
 */
public class UnitDevice extends BtDevice {

    public UnitDevice(Unit unit) {
        super(unit.address, Casa.instance.bluetoothConnector);
        this.unit = unit;
        this.fixture = unit.fixtureType;
        this.firmware = unit.firmware;
        this.unitId = unit.deviceId;
        this.name = unit.name();
    }
}
