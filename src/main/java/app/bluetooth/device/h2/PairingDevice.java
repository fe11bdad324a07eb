package app.bluetooth.device.h2;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.extended.ExtendedDevice;
import app.control.UnitAddress;

/**
 * An extended device that advertises to be paired: after the extended upgrade the units of the
 * old network come back as these and are paired to the upgraded network one by one.
 */
public class PairingDevice extends ExtendedDevice {

    public PairingDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }

    /** Work is queued on the device (a pairing, for example). */
    public boolean isBusy() {
        synchronized (pendingActions) {
            return !pendingActions.isEmpty();
        }
    }
}
