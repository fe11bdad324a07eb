package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.control.Network2;
import app.control.NetworkType;
import app.control.Unit;
import app.control.UnitAddress;
import app.bluetooth.device.UnpairState;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/** Pairing, unpairing, updating and replacing devices from the screens, against the lamp stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceScreensTest {

    /**
     * The main tabs of a saved protected network synced to the cloud (pairing needs its cloud
     * id), the app its admin, with the lamp advertising nearby.
     */
    static Launcher startNear(LampStandIn lamp, JSONObject fixture) throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            network.name = "Office";
            network.managerPassword = "manage";
            network.setNetworkType(NetworkType.NetworkTypeProtected);
        });
        Network2 network = app.casa.domain.currentNetwork;
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        app.cloud.fixtures.put("101", fixture);
        lamp.advertise(app.adapter());
        app.run(2);
        return app;
    }

    /** Answers the dialog on screen with its positive button. */
    static void confirm(Launcher app) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
    }

    @Test
    public void pairingPageOffersTheNearestLampAndPairsIt() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:01");
        Launcher app = startNear(lamp, new JSONObject(LampScreensTest.LAMP_FIXTURE));
        Network2 network = app.casa.domain.currentNetwork;
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_network_setup).performClick();
        app.run(1);
        app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage").getView()
                .findViewById(R.id.more_network_setup_pairing).performClick();
        app.run(2);
        PairingPage page = (PairingPage) app.casa.getSupportFragmentManager().findFragmentByTag("PairingPage");
        assertNotNull(page);
        app.screenshot("pairing-1-offered");
        assertEquals(UnitAddress.parse(lamp.address), page.device.getAddress2());
        assertEquals(lamp.name, page.nameText.getText().toString());
        page.pairButton.performClick();
        app.run(1);
        confirm(app);
        assertTrue(app.runUntil(10, () -> page.pairedCount == 1));
        app.screenshot("pairing-2-paired");
        assertEquals(network.uuid, String.format("%012x", lamp.networkId));
        Unit unit = network.findUnitById(lamp.unitId);
        assertEquals(UnitAddress.parse(lamp.address), unit.getAddress());
    }

    /** Pairs the lamp through the connector; it then advertises its network and unit. */
    static Launcher startPaired(LampStandIn lamp, JSONObject fixture) throws Exception {
        Launcher app = startNear(lamp, fixture);
        Boolean[] result = new Boolean[1];
        BluetoothConnector.pair(app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address)),
                app.casa.domain.currentNetwork, null, false, ok -> result[0] = ok);
        assertTrue(app.runUntil(10, () -> result[0] != null) && result[0]);
        lamp.advertise(app.adapter());
        app.run(1);
        return app;
    }

    @Test
    public void lampPageUnpairsTheLampThroughTheUnpairPage() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:02");
        Launcher app = startPaired(lamp, new JSONObject(LampScreensTest.LAMP_FIXTURE));
        LampPage page = LampScreensTest.openLampPage(app);
        page.getView().findViewById(R.id.lamp_unpair_button_view).performClick();
        app.run(1);
        app.screenshot("lamp-unpair-1-question");
        confirm(app);
        UnpairPage unpair = (UnpairPage) app.casa.getSupportFragmentManager().findFragmentByTag("unpairPage");
        assertEquals(UnitAddress.parse(lamp.address), unpair.device.getAddress2());
        lamp.unpairWindow = true;
        unpair.getView().findViewById(R.id.unpair_start).performClick();
        assertTrue(app.runUntil(10, () -> unpair.unpairState == UnpairState.UnpairStateSucceeded));
        app.screenshot("lamp-unpair-2-done");
        assertEquals(0, lamp.networkId);
    }

    @Test
    public void lampPageUpdatesTheLampsFirmware() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:03");
        Launcher app = startPaired(lamp, new JSONObject(LampScreensTest.LAMP_FIXTURE).put("latestFirmware", 0x0106));
        app.cloud.firmwareImages.put("101", LampStandIn.firmwareImage(0x0106, 2, 200));
        LampPage page = LampScreensTest.openLampPage(app);
        assertTrue(app.runUntil(10, () -> page.unit.getDevice().hasUpdate()));
        page.getView().findViewById(R.id.lamp_update_button_view).performClick();
        app.run(1);
        UpdatePage update = (UpdatePage) app.casa.getSupportFragmentManager().findFragmentByTag("UpdatePage");
        app.screenshot("lamp-update-1");
        update.startButton.performClick();
        assertTrue(app.runUntil(40, () -> update.finished));
        assertEquals(2, lamp.blocksTaken);
        assertEquals(0x0106, lamp.firmware);
    }
}
