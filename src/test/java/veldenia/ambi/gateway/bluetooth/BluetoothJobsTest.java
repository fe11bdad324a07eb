package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.gatt.GattDevice;
import app.control.UnitAddress;
import veldenia.ambi.ui.Launcher;

/** Bluetooth jobs from the start, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothJobsTest {

    @Test
    public void scanFindsNearbyLamp() throws Exception {
        Launcher app = new Launcher();
        BluetoothConnector connector = app.casa.bluetoothConnector;
        assertTrue(connector.scanner.scanning);
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:00:01");
        lamp.advertise(app.adapter());
        app.run(6);
        app.screenshot("bt-1-lamp-found");
        BtDevice device = connector.getDevice(UnitAddress.parse(lamp.address));
        assertTrue(device instanceof GattDevice);
        assertEquals(1, connector.getDeviceCount());
        assertEquals(lamp.firmware, device.firmware);
        assertTrue(app.casa.ui.collectDevices().contains(device));
        assertNotNull(app.casa.ui.deviceFoundPage);
    }

    @Test
    public void connectAndIdentifyNearbyLamp() throws Exception {
        Launcher app = new Launcher();
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:00:02");
        lamp.advertise(app.adapter());
        app.run(2);
        BtDevice device = app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address));
        final Boolean[] result = new Boolean[2];
        BluetoothConnector.tryDirectConnect(device, ok -> result[0] = ok);
        app.run(2);
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(BluetoothConnector.isConnected(device));
        assertEquals(1, lamp.connections);
        BluetoothConnector.identify(device, 60, ok -> result[1] = ok);
        app.run(2);
        assertEquals(Boolean.TRUE, result[1]);
        assertEquals(60, lamp.identifySeconds);
    }
}
