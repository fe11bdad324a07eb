package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.gatt.GattDevice;
import app.control.UnitAddress;
import app.pages.DevicePage;
import app.pages.MenuDialog;
import veldenia.ambi.ui.Launcher;

/** Bluetooth jobs from the start, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothJobsTest {

    @Test
    public void scanFindsNearbyLamp() throws Exception {
        Launcher app = new Launcher();
        BluetoothConnector connector = app.casa.bluetoothConnector;
        // The scanner is already running on a plain start, before any lamp advertises.
        assertTrue(connector.scanner.scanning);
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:00:01");
        lamp.advertise(app.adapter());
        DevicePage nearby = app.openNearbyDevices();
        app.screenshot("bt-1-nearby-devices");
        BtDevice device = connector.getDevice(UnitAddress.parse(lamp.address));
        assertTrue(device instanceof GattDevice);
        // Exactly one device exists: the advertisement created a single entry, keyed by the lamp's
        // parsed address.
        assertEquals(1, connector.getDeviceCount());
        // The firmware version travels from the advertisement into the device.
        assertEquals(lamp.firmware, device.firmware);
        assertTrue(app.casa.ui.collectDevices().contains(device));
        assertNotNull(nearby);
        assertTrue(nearby.deviceList.contains(device));
        // The device appears both in the page's device list and as the single row of its lamp
        // list.
        assertEquals(1, nearby.lampList.getAdapter().getCount());
    }

    @Test
    public void connectAndIdentifyNearbyLamp() throws Exception {
        Launcher app = new Launcher();
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:00:02");
        lamp.advertise(app.adapter());
        DevicePage nearby = app.openNearbyDevices();
        BtDevice device = app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address));
        // The nearby page has no connect entry for an unpaired lamp: the connector's own direct
        // connect (ConnectDialogClickListener's call) opens the link, then the page's menu offers Identify.
        final Boolean[] connected = new Boolean[1];
        BluetoothConnector.tryDirectConnect(device, ok -> connected[0] = ok);
        // tryDirectConnect answers through its callback, and two run steps give the simulated link
        // time to finish before the checks.
        app.run(2);
        assertEquals(Boolean.TRUE, connected[0]);
        assertTrue(BluetoothConnector.isConnected(device));
        assertEquals(1, lamp.connections);
        // The device holds the same session nonce as the lamp, on a single connection.
        assertArrayEquals(lamp.sessionNonce, device.sessionNonce);

        View row = nearby.lampList.getChildAt(0);
        // Tapping row 0 opens the device menu, which is found under the tag DeviceMenu.
        nearby.lampList.performItemClick(row, 0, 0);
        app.run(1);
        MenuDialog menu = (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu");
        menu.content.findViewById(veldenia.sylvania.R.string.btn_identifyDevice).performClick();
        app.run(2);
        // The Identify entry asks the lamp to flash for 60 seconds.
        assertEquals(60, lamp.identifySeconds);
    }

    @Test
    public void refusedIdentifyIsReported() throws Exception {
        Launcher app = new Launcher();
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:00:03");
        // The lamp is set to answer writes with the GATT not-permitted status before it even
        // advertises.
        lamp.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        lamp.advertise(app.adapter());
        app.run(2);
        BtDevice device = app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address));
        final Boolean[] result = new Boolean[1];
        BluetoothConnector.identify(device, 60, ok -> result[0] = ok);
        app.run(3);
        // The refusal reaches the callback as false, and the lamp's identify time stays at 0.
        assertEquals(Boolean.FALSE, result[0]);
        assertEquals(0, lamp.identifySeconds);
    }
}
