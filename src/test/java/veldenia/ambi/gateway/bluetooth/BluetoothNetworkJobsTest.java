package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConfigType;
import app.bluetooth.device.GatewayConfig;
import app.bluetooth.device.UnpairState;
import app.bluetooth.device.gatt.GattDevice;
import app.control.ConflictState;
import app.control.FirmwareGrade;
import app.control.Network2;
import app.control.NetworkType;
import app.control.PairingSettings;
import app.control.Unit;
import app.control.UnitAddress;
import app.pages.DevicePage;
import app.pages.MainTabsFragment;
import app.pages.MenuDialog;
import app.pages.UnpairPage;
import app.pages.UpdatePage;
import app.util.UiUtils;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/**
 * Bluetooth jobs of a lamp in a network, against the lamp stand-in: pairing (plain and secure),
 * time and configuration through the network's link (a lamp or a gateway), unpairing, firmware
 * update, and their error paths (a forged signature, a damaged image, a lost connection).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothNetworkJobsTest {

    /**
     * The main tabs of a saved protected network, synced to the cloud (pairing needs its cloud id),
     * with the lamp advertising nearby.
     */
    static Launcher startNear(LampStandIn lamp) throws Exception {
        // The lambda sets a manager password and the protected type on the network before it is
        // opened.
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            network.managerPassword = "manage";
            network.setNetworkType(NetworkType.NetworkTypeProtected);
        });
        Network2 network = app.casa.domain.currentNetwork;
        network.synchronize(null);
        // Syncing gives the network its cloud networkId; the wait also requires the sync to have
        // ended, so the next steps do not overlap it.
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        lamp.advertise(app.adapter());
        // Two run steps let the scanner pick up the advertisement before the caller goes on.
        app.run(2);
        return app;
    }

    /** More tab -> Nearby devices (paired to the current network), then the lamp's row menu. */
    static MenuDialog openLampMenu(Launcher app) throws Exception {
        MainTabsFragment tabs = app.openTab(6021);
        // The More page is found by its tag, and its devices entry opens the nearby devices page.
        tabs.findFragment(tabs.getPageTag("MorePage")).getView().findViewById(R.id.more_devices).performClick();
        app.run(2);
        DevicePage nearby = (DevicePage) app.casa.getSupportFragmentManager().findFragmentByTag("NearbyDevicesPage");
        nearby.lampList.performItemClick(nearby.lampList.getChildAt(0), 0, 0);
        app.run(1);
        return (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu");
    }

    /** Answers the dialog on screen (the trust warning, a confirmation) with its positive button. */
    static void confirm(Launcher app) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One run step lets the click take effect before the caller checks its result.
        app.run(1);
    }

    static BtDevice deviceOf(Launcher app, LampStandIn lamp) {
        return app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address));
    }

    @Test
    public void pairingFromNearbyDevicesAddsTheLampToTheNetwork() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:01");
        Launcher app = startNear(lamp);
        Network2 network = app.casa.domain.currentNetwork;
        MenuDialog menu = openLampMenu(app);
        // Pairing to the selected network first shows a dialog, which confirm answers with its
        // positive button.
        menu.content.findViewById(R.string.btn_pairToSelect).performClick();
        app.run(1);
        confirm(app);
        // unitId turns nonzero once the lamp has stored its pairing.
        app.runUntil(10, () -> lamp.unitId != 0);
        app.run(1);
        app.screenshot("bt-2-paired");
        // The lamp's numeric network id, printed as 12 lowercase hex digits, must equal the
        // network's uuid; for example, id 0x1a2b prints as 000000001a2b.
        assertEquals(network.uuid, String.format("%012x", lamp.networkId));
        assertArrayEquals(network.visitorKey, lamp.visitorKey);
        assertArrayEquals(network.managerKey, lamp.managerKey);
        Unit unit = network.findUnitById(lamp.unitId);
        assertNotNull(unit);
        // The unit added to the network carries the lamp's Bluetooth address.
        assertEquals(UnitAddress.parse(lamp.address), unit.getAddress());
    }

    @Test
    public void aLampThatDoesNotFitTheNetworkIsNotPaired() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:03");
        Launcher app = startNear(lamp);
        // An nRF51 lamp fits no network of the extended grade.
        app.casa.domain.currentNetwork.grade = FirmwareGrade.FirmwareGradeExtended;
        openLampMenu(app).content.findViewById(R.string.btn_pairToSelect).performClick();
        app.run(1);
        // The refusal shows as a dialog fragment tagged InvalidDeviceForEvo, whose message must be
        // the not-fit text.
        AlertDialog alert = (AlertDialog) ((androidx.fragment.app.DialogFragment) app.casa.getSupportFragmentManager()
                .findFragmentByTag("InvalidDeviceForEvo")).getDialog();
        assertEquals(app.casa.getString(R.string.msg_deviceNotFitForEvolution),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        app.run(2);
        // After more run time the lamp still has no unit id, so nothing was paired.
        assertEquals(0, lamp.unitId);
    }

    /** A secure lamp first proves itself: the cloud publishes its key, pairing sends a challenge. */
    static Boolean[] pairSecure(LampStandIn lamp) throws Exception {
        Launcher app = startNear(lamp);
        app.cloud.publicKeys.put(new JSONObject().put("id", lamp.keyId).put("key", UiUtils.toHex(lamp.publicKey())));
        app.casa.domain.refresh(null);
        app.runUntil(5, () -> app.casa.domain.getNetworkKey(lamp.keyId) != null);
        Boolean[] result = new Boolean[1];
        // The argument true asks for secure pairing; if no answer comes within the wait, the
        // returned slot stays null.
        BluetoothConnector.pair(deviceOf(app, lamp), app.casa.domain.currentNetwork, null, true, ok -> result[0] = ok);
        app.runUntil(10, () -> result[0] != null);
        return result;
    }

    @Test
    public void secureLampIsPairedAfterItsSignedChallenge() throws Exception {
        LampStandIn lamp = LampStandIn.secure("C0:FF:EE:00:01:02");
        assertEquals(Boolean.TRUE, pairSecure(lamp)[0]);
        assertTrue(lamp.unitId > 0);
        // Bit 0x80 of the lamp's mode must be set after a secure pairing.
        assertEquals(0x80, lamp.mode & 0x80);
    }

    @Test
    public void wrongChallengeSignatureIsRejected() throws Exception {
        LampStandIn lamp = LampStandIn.secure("C0:FF:EE:00:01:03");
        // forged makes the lamp answer the challenge with a wrong signature, so pairing must fail
        // and no keys may be stored.
        lamp.forged = true;
        assertEquals(Boolean.FALSE, pairSecure(lamp)[0]);
        assertEquals(0, lamp.unitId);
        assertEquals(null, lamp.visitorKey);
    }

    /** Pairs the lamp through the connector, then the lamp advertises its network and unit. */
    static Launcher startPaired(LampStandIn lamp) throws Exception {
        Launcher app = startNear(lamp);
        Boolean[] result = new Boolean[1];
        BluetoothConnector.pair(deviceOf(app, lamp), app.casa.domain.currentNetwork, null, false, ok -> result[0] = ok);
        // Plain pairing (false); the assert fails the caller's test on a refused or missing
        // answer.
        assertTrue(app.runUntil(10, () -> result[0] != null) && result[0]);
        lamp.advertise(app.adapter());
        app.run(1);
        return app;
    }

    @Test
    public void networkLinkSetsTheTimeAndWritesTheConfiguration() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:04");
        Launcher app = startPaired(lamp);
        Network2 network = app.casa.domain.currentNetwork;
        // Waits for the clock write and also for a configuration at the network's revision with
        // more than one entry.
        assertTrue(app.runUntil(15, () -> lamp.clock != null && lamp.configRevision == network.revision && lamp.config.size() > 1));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), lamp.clock[0]);
        // Calendar counts months from 0 while the lamp's clock counts from 1, hence the +1.
        assertEquals(now.get(Calendar.MONTH) + 1, lamp.clock[1]);
        Unit unit = network.findUnitById(lamp.unitId);
        // Unit entries are keyed by the unit config type's value OR'ed with the unit's device id.
        assertNotNull(lamp.config.get(ConfigType.ConfigTypeUnit.value | unit.deviceId));
    }

    /** The menu row with the given label. */
    static View item(MenuDialog menu, String label) {
        // Scans the menu's direct children for a TextView whose text equals the label;
        // contentEquals compares against any CharSequence, styled text included.
        for (int i = 0; i < menu.content.getChildCount(); i++) {
            View row = menu.content.getChildAt(i);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                return row;
            }
        }
        // A missing entry fails the test and names the label.
        throw new AssertionError("no menu item " + label);
    }

    @Test
    public void unpairFromNearbyDevicesSignsWithTheManagerKey() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:05");
        Launcher app = startPaired(lamp);
        Network2 network = app.casa.domain.currentNetwork;
        Unit unit = network.findUnitById(lamp.unitId);
        openLampMenu(app).content.findViewById(R.string.btn_unpair).performClick();
        // networkId 0 on the lamp shows it accepted the unpair.
        assertTrue(app.runUntil(10, () -> lamp.networkId == 0));
        app.run(1);
        assertEquals(0, lamp.badSignatures);
        // The app side is cleared too: the device loses its unit, and the network's unit list
        // drops it.
        assertEquals(null, deviceOf(app, lamp).getUnit());
        assertTrue(!network.getUnitList().contains(unit));
    }

    @Test
    public void administrativeUnpairWritesTheCloudsKey() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:06");
        Launcher app = startPaired(lamp);
        lamp.registerAt(app.cloud);
        app.casa.domain.adminKey = "admin";
        item(openLampMenu(app), "Administrative unpair").performClick();
        app.run(1);
        // The administrative unpair is confirmed in a dialog before it is sent.
        confirm(app);
        assertTrue(app.runUntil(10, () -> lamp.networkId == 0));
        // A badSignatures count of 0 shows the lamp accepted the command's signature.
        assertEquals(0, lamp.badSignatures);
    }

    @Test
    public void unpairPageUnpairsALampSwitchedOnAgain() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:07");
        Launcher app = startPaired(lamp);
        PairingSettings options = new PairingSettings();
        // In this setup the unpair button leads to the unpair page, which is found by its tag.
        options.allowAdminUnpair = false;
        app.casa.domain.currentNetwork.securityOptions = options;
        openLampMenu(app).content.findViewById(R.string.btn_unpair).performClick();
        app.run(1);
        UnpairPage page = (UnpairPage) app.casa.getSupportFragmentManager().findFragmentByTag("unpairPage");
        // The lamp enters its unpair window, as if switched on again, before Start is tapped.
        lamp.unpairWindow = true;
        page.getView().findViewById(R.id.unpair_start).performClick();
        assertTrue(app.runUntil(10, () -> page.unpairState == UnpairState.UnpairStateSucceeded));
        assertEquals(0, lamp.networkId);
        app.screenshot("bt-3-unpaired");
    }

    /**
     * A fresh start near a lamp whose fixture has a newer firmware in the cloud: Nearby devices ->
     * Update firmware -> Start; returns the update page once it ends.
     */
    static UpdatePage update(LampStandIn lamp, byte[] image) throws Exception {
        Launcher app = new Launcher();
        app.cloud.fixtures.put("101", new JSONObject().put("id", 101).put("latestFirmware", 0x0106));
        app.cloud.firmwareImages.put("101", image);
        lamp.advertise(app.adapter());
        DevicePage nearby = app.openNearbyDevices();
        nearby.lampList.performItemClick(nearby.lampList.getChildAt(0), 0, 0);
        app.run(1);
        ((MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu"))
                .content.findViewById(R.string.btn_updateFirmware).performClick();
        app.run(1);
        UpdatePage page = (UpdatePage) app.casa.getSupportFragmentManager().findFragmentByTag("UpdatePage");
        page.startButton.performClick();
        // Waits up to 40 for the page to finish, whether the update succeeded or failed; callers
        // check the outcome.
        app.runUntil(40, () -> page.finished);
        // The screenshot name records the outcome, based on whether the lamp reached 0x0106.
        app.screenshot("bt-4-update-" + (lamp.firmware == 0x0106 ? "done" : "failed"));
        return page;
    }

    @Test
    public void firmwareUpdateSendsTheCloudsImageBlockByBlock() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:08");
        // The image is built for version 0x0106; a complete update has the lamp take 3 blocks.
        UpdatePage page = update(lamp, LampStandIn.firmwareImage(0x0106, 3, 200));
        assertEquals(3, lamp.blocksTaken);
        assertEquals(0x0106, lamp.firmware);
        // The start button is hidden after a successful update.
        assertEquals(View.INVISIBLE, page.startButton.getVisibility());
    }

    @Test
    public void damagedFirmwareImageIsRejected() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:09");
        byte[] image = LampStandIn.firmwareImage(0x0106, 3, 200);
        // Flipping the lowest bit of byte 100 damages the image: the lamp starts no update blocks,
        // keeps 0x0105, and Start stays enabled.
        image[100] ^= 1;
        UpdatePage page = update(lamp, image);
        assertEquals(0, lamp.updateBlocks);
        assertEquals(0x0105, lamp.firmware);
        assertTrue(page.startButton.isEnabled());
    }

    @Test
    public void connectionLostDuringTheUpdateFailsIt() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:0A");
        // The lamp drops the connection after its first block, so it takes only 1 of the 3 blocks.
        lamp.dropAfterBlocks = 1;
        UpdatePage page = update(lamp, LampStandIn.firmwareImage(0x0106, 3, 200));
        // The page still finishes, and Start is enabled again.
        assertTrue(page.finished);
        assertTrue(page.startButton.isEnabled());
        assertEquals(1, lamp.blocksTaken);
        assertEquals(0x0105, lamp.firmware);
    }

    @Test
    public void aNewerConfigurationOnTheLampIsNotOverwritten() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:0B");
        // A lamp revision of 99 counts as newer than the network's, so the link must report a
        // conflict rather than write.
        lamp.configRevision = 99;
        Launcher app = startPaired(lamp);
        // runUntil's result selects the configuration or null; a null then fails the next
        // assertion.
        GatewayConfig config = app.runUntil(10, () -> configOf(app) != null && configOf(app).conflictState != ConflictState.ConflictStateUnknown)
                ? configOf(app) : null;
        assertEquals(ConflictState.ConflictStateYes, config.conflictState);
        assertTrue(lamp.config.isEmpty());
        // The clock is still set, so only the configuration write is held back.
        assertNotNull(lamp.clock);
    }

    static GatewayConfig configOf(Launcher app) {
        // The controller holds no gateway before a link exists, and then there is no configuration
        // to return.
        BluetoothGateway gateway = app.casa.domain.currentNetwork.controller.gateway;
        return gateway != null ? gateway.configuration : null;
    }

    @Test
    public void hardwareConfigurationIsReadFromANewLamp() throws Exception {
        Launcher app = new Launcher();
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:01:0C");
        // The flag in the advertisement announces a hardware configuration; its five bytes must
        // arrive as the device's payload, leaving no pending config read.
        lamp.flags |= GattDevice.FLAG_HARDWARE_CONFIG;
        lamp.hardwareConfig = new byte[] {3, 1, 4, 1, 5};
        lamp.advertise(app.adapter());
        assertTrue(app.runUntil(10, () -> deviceOf(app, lamp) != null && deviceOf(app, lamp).payload != null));
        assertArrayEquals(lamp.hardwareConfig, deviceOf(app, lamp).payload);
        assertTrue(app.casa.bluetoothConnector.pendingConfigs.isEmpty());
    }

    @Test
    public void gatewayLinkEncryptsTimeAndConfiguration() throws Exception {
        GatewayStandIn gateway = new GatewayStandIn("C0:FF:EE:00:01:0D");
        // The gateway kind sends time and configuration the gateway's way, signed with the manager
        // key, with no signature rejected.
        gateway.kind = BluetoothConnector.KIND_GATEWAY;
        Launcher app = startPaired(gateway);
        Network2 network = app.casa.domain.currentNetwork;
        assertTrue(app.runUntil(15, () -> gateway.clock != null && gateway.configRevision == network.revision && gateway.config.size() > 1));
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), gateway.clock[0]);
        assertArrayEquals(network.managerKey, gateway.signedBy);
        assertEquals(0, gateway.badSignatures);
    }
}
