package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.control.NetworkType;
import app.control.Unit;
import app.control.UnitAddress;
import app.pages.ExtendedUpgradePage;
import app.pages.NetworkUpgradePage;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.ambi.pages.UI;
import veldenia.sylvania.R;

/** Upgrading a network's protocol and firmware (NetworkUpgradePage) and moving it to extended firmware. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /** Opens the upgrade page as a feature that needs protocol 5 does. */
    static NetworkUpgradePage openUpgrade(Launcher app, Network2 network) throws InterruptedException {
        assertTrue(UI.showUpgradeIfOutdated(network, null, null, 5));
        app.run(1);
        return (NetworkUpgradePage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkUpgradePage");
    }

    @Test
    public void upgradeARegularNetworksFirmwareAndProtocol() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            network.protocolVersion = 4;
            network.managerPassword = "manage";
            network.setNetworkType(NetworkType.NetworkTypeProtected);
        });
        Network2 network = app.casa.domain.currentNetwork;
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        // The network's one lamp runs firmware 1.5; the cloud holds 1.6, for the grade and for its fixture.
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:01");
        lamp.advertise(app.adapter());
        app.run(2);
        Boolean[] paired = new Boolean[1];
        BluetoothConnector.pair(app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address)), network, null, false,
                ok -> paired[0] = ok);
        assertTrue(app.runUntil(10, () -> paired[0] != null) && paired[0]);
        lamp.advertise(app.adapter());
        app.run(2);
        Unit unit = network.findUnitById(lamp.unitId);
        byte[] image = LampStandIn.firmwareImage(0x0106, 3, 200);
        app.cloud.firmware.put(0, image);
        app.cloud.fixtures.put("101", new JSONObject().put("id", 101).put("latestFirmware", 0x0106));
        app.cloud.firmwareImages.put("101", image);
        int generation = network.generation;
        NetworkUpgradePage page = openUpgrade(app, network);
        // Start refreshes from the cloud and updates the lamp, which restarts on the new firmware.
        page.getView().findViewById(R.id.upgrade_start).performClick();
        assertTrue(app.runUntil(20, () -> lamp.firmware == 0x0106));
        shadowOf(lamp.gatt).notifyDisconnection(lamp.address);
        app.run(1);
        lamp.advertise(app.adapter());
        // With every unit current the network moves to the regular grade's protocol in a new
        // generation, and the page closes by itself.
        assertTrue(app.runUntil(15, () -> network.protocolVersion == 5));
        assertEquals(0x0106, unit.firmware);
        assertEquals(NetworkUpgradePage.UpgradeStatus.FirmwareUpgradeStatusComplete, page.firmwareStatus);
        assertEquals(generation + 1, network.generation);
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("NetworkUpgradePage") == null));
        assertFalse(UI.showUpgradeIfOutdated(network, null, null, 5));
    }

    @Test
    public void upgradeWithoutTheCloudShowsTheErrorAndCancelCloses() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> network.protocolVersion = 4);
        Network2 network = app.casa.domain.currentNetwork;
        // An up-to-date network is not offered the page.
        assertFalse(UI.showUpgradeIfOutdated(network, null, null, 4));
        NetworkUpgradePage page = openUpgrade(app, network);
        app.screenshot("upgrade-1-page");
        // The upgrade refreshes from the cloud first; the cloud cannot be reached.
        app.cloud.stop();
        page.getView().findViewById(R.id.upgrade_start).performClick();
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("upgradeError") != null));
        assertEquals(1, page.upgradeState);
        assertEquals(1f, page.actionButton.getAlpha(), 0f);
        assertEquals(4, network.protocolVersion);
        button(app, "upgradeError", DialogInterface.BUTTON_POSITIVE).performClick();
        PhotosTest.tapBar(app, "cancel");
        app.run(1);
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("NetworkUpgradePage"));
    }

    @Test
    public void moveANetworkToExtendedFirmwareStepByStepAndCancel() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> network.grade = FirmwareGrade.FirmwareGradeExtended);
        Network2 network = app.casa.domain.currentNetwork;
        View setup = MoreJobsTest.openRow(app, R.id.more_network_setup, "NetworkSetupPage").getView();
        setup.findViewById(R.id.more_network_setup_performance).performClick();
        app.runUntil(2, () -> app.casa.getSupportFragmentManager().findFragmentByTag("ExtendedUpgradePage") != null);
        app.run(1);
        ExtendedUpgradePage page = (ExtendedUpgradePage) app.casa.getSupportFragmentManager().findFragmentByTag("ExtendedUpgradePage");
        assertEquals(1, page.state);
        app.screenshot("extended-1-start");
        // Start checks the units (none here need an update) and finds the network ready.
        PhotosTest.tapBar(app, "add");
        app.run(2);
        assertEquals(8, page.state);
        assertEquals(app.casa.getString(R.string.networkUpgrade_networkReady), page.titleView.getText().toString());
        // Continue warns first; the upgrade command needs the network's gateway connected.
        PhotosTest.tapBar(app, "add");
        app.run(1);
        button(app, "UpgradeWarning", DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        assertNotNull(app.casa.getSupportFragmentManager().findFragmentByTag("UpgradeConnectionWarning"));
        assertEquals(8, page.state);
        button(app, "UpgradeConnectionWarning", DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancel, confirmed, stops the upgrade and closes the page.
        page.cancelButton.performClick();
        app.run(1);
        button(app, "ExtendedUpgradeCancel", DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
        assertNull(app.casa.getSupportFragmentManager().findFragmentByTag("ExtendedUpgradePage"));
        assertNull(page.timer);
        // Still on the regular grade's protocol, the extended network is offered the upgrade.
        assertTrue(UI.showUpgradeIfOutdated(network, null, null, 11));
    }

    /** A button of the alert shown under the tag. */
    static View button(Launcher app, String tag, int which) {
        DialogFragment alert = (DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag(tag);
        return ((AlertDialog) alert.getDialog()).getButton(which);
    }
}
