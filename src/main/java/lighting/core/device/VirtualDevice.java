package lighting.core.device;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BtDevice;
import app.control.FixtureInfo;
import app.control.UnitAddress;

/**
 * A device that exists only by its address and fixture, such as a unit added from a scanned
 * code or a demo unit. It stands in for a real device while such a unit is paired.
 */
public class VirtualDevice extends BtDevice {

    public VirtualDevice(UnitAddress address, FixtureInfo fixture) {
        super(address, Casa.instance.bluetoothConnector);
        this.fixture = fixture;
        this.name = fixture != null ? fixture.name : null;
    }
}
