package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.bluetooth.device.GatewayConfig;
import app.bluetooth.device.UnpairState;
import app.bluetooth.device.gatt.GattDevice;
import app.control.Network2;
import app.control.PairingSettings;
import app.pages.UnpairPage;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/**
 * The configuration a network's link writes, read back from the lamp; the unpair paths of a
 * Bluetooth gateway unit (GatewayStandIn, kind KIND_GATEWAY); a refused configuration write.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothConfigJobsTest {

    @Test
    public void linkReadsTheWrittenConfigurationBack() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:01");
        Launcher app = BluetoothNetworkJobsTest.startPaired(lamp);
        Network2 network = app.casa.domain.currentNetwork;
        GattDevice device = (GattDevice) BluetoothNetworkJobsTest.deviceOf(app, lamp);
        // Waits until the lamp has been read at least once and the device's recorded revision
        // equals the lamp's, so the value read back matches what the lamp holds.
        assertTrue(app.runUntil(15, () -> lamp.configReads > 0 && device.configRevision == lamp.configRevision));
        // The lamp's revision must be the network's own, so the configuration it holds was written
        // from this network.
        assertEquals(network.revision, lamp.configRevision);
        assertTrue(lamp.config.size() > 1);
        assertTrue(BluetoothNetworkJobsTest.configOf(app).synced);
    }

    @Test
    public void refusedConfigurationWriteLeavesTheLinkUnsynced() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:02");
        Launcher app = BluetoothNetworkJobsTest.startNear(lamp);
        // A one-slot array lets the callback lambda store its answer, since a lambda cannot assign
        // a local variable.
        Boolean[] result = new Boolean[1];
        BluetoothConnector.pair(BluetoothNetworkJobsTest.deviceOf(app, lamp), app.casa.domain.currentNetwork, null, false, ok -> {
            result[0] = ok;
            // The lamp starts refusing writes only inside the callback, after pairing has
            // succeeded, so only the later configuration write is refused.
            lamp.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        });
        assertTrue(app.runUntil(10, () -> result[0] != null) && result[0]);
        // Advertising again after pairing announces the network and unit the lamp now holds, which
        // is what starts the network's link to it.
        lamp.advertise(app.adapter());
        // configOf returns null while the network has no gateway, hence the null check before
        // reading failed.
        assertTrue(app.runUntil(15, () -> BluetoothNetworkJobsTest.configOf(app) != null && BluetoothNetworkJobsTest.configOf(app).failed));
        GatewayConfig config = BluetoothNetworkJobsTest.configOf(app);
        assertTrue(!config.synced);
        // The refused write left nothing on the lamp, and nothing was read back from it.
        assertTrue(lamp.config.isEmpty());
        assertEquals(0, lamp.configReads);
    }

    static GatewayStandIn gateway(String address) {
        GatewayStandIn gateway = new GatewayStandIn(address);
        gateway.kind = BluetoothConnector.KIND_GATEWAY;
        return gateway;
    }

    @Test
    public void gatewayIsUnpairedFromNearbyDevicesWithItsEncryptedCommand() throws Exception {
        GatewayStandIn gateway = gateway("C0:FF:EE:00:02:03");
        Launcher app = BluetoothNetworkJobsTest.startPaired(gateway);
        Network2 network = app.casa.domain.currentNetwork;
        BluetoothNetworkJobsTest.openLampMenu(app).content.findViewById(R.string.btn_unpair).performClick();
        assertTrue(app.runUntil(10, () -> gateway.networkId == 0));
        // The command was signed with the network's manager key, and the gateway rejected no
        // signature.
        assertArrayEquals(network.managerKey, gateway.signedBy);
        assertEquals(0, gateway.badSignatures);
    }

    @Test
    public void unpairPageUnpairsAGatewayOnItsReport() throws Exception {
        GatewayStandIn gateway = gateway("C0:FF:EE:00:02:04");
        Launcher app = BluetoothNetworkJobsTest.startPaired(gateway);
        PairingSettings options = new PairingSettings();
        // In this setup the unpair button leads to the unpair page, which is then found by its
        // tag.
        options.allowAdminUnpair = false;
        app.casa.domain.currentNetwork.securityOptions = options;
        BluetoothNetworkJobsTest.openLampMenu(app).content.findViewById(R.string.btn_unpair).performClick();
        app.run(1);
        UnpairPage page = (UnpairPage) app.casa.getSupportFragmentManager().findFragmentByTag("unpairPage");
        // The gateway opens its unpair window before Start is tapped, so the page's unpair can
        // reach it.
        gateway.unpairWindow = true;
        page.getView().findViewById(R.id.unpair_start).performClick();
        assertTrue(app.runUntil(10, () -> page.unpairState == UnpairState.UnpairStateSucceeded));
        assertEquals(0, gateway.networkId);
    }
}
