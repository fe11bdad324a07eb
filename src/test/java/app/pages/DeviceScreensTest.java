/*
 * Drives the app's device screens under Robolectric, with LampStandIn and GatewayStandIn objects
 * advertising on the app's adapter and a CloudServer behind app.cloud. Each test builds its
 * starting state with a static helper: a synced protected network near an advertising lamp, a
 * paired lamp, a saved network with an offline unit, a DALI gateway, or a sensor page. It then
 * taps views, answers dialogs and waits with run and runUntil before asserting on pages, the
 * LampStandIn's fields and the network model. Helpers that must hand back two things pass the
 * Launcher out through a one-element array, and screenshots are taken under fixed names.
 */
package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.control.AccessRight;
import app.control.AccessRole;
import app.control.ControlActionType;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.control.Network2;
import app.control.Registry;
import app.control.NetworkType;
import app.control.Unit;
import app.control.UnitAddress;
import app.control.WeekdaySettings;
import app.core.bluetooth.Device;
import app.bluetooth.device.UnpairState;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliBus;
import app.dali.device.DaliDevice;
import app.util.UiUtils;
import lighting.core.device.VirtualDevice;
import standin.CloudServer;
import veldenia.ambi.gateway.bluetooth.GatewayStandIn;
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
        // The lambda sets the name, the manager password and the protected type on the network
        // before the launcher starts with it.
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            network.name = "Office";
            network.managerPassword = "manage";
            network.setNetworkType(NetworkType.NetworkTypeProtected);
        });
        Network2 network = app.casa.domain.currentNetwork;
        // Waiting until the network has a networkId and is no longer syncing makes the cloud id
        // available. The runUntil result is asserted, so a sync that never finishes fails here.
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        // The fixture JSON is served by app.cloud under id 101.
        app.cloud.fixtures.put("101", fixture);
        lamp.advertise(app.adapter());
        // Two run steps give the scan time to report the advertising lamp.
        app.run(2);
        return app;
    }

    /** Answers the dialog on screen with its positive button. */
    static void confirm(Launcher app) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One run step lets the click's follow-up work run before the caller asserts.
        app.run(1);
    }

    /** More > Network setup > Pairing: the pairing page, returned. */
    static PairingPage openPairingPage(Launcher app) throws InterruptedException {
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_network_setup).performClick();
        // Each tap is followed by a run step, so the next page is added to the fragment manager
        // before it is looked up by tag.
        app.run(1);
        app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage").getView()
                .findViewById(R.id.more_network_setup_pairing).performClick();
        app.run(2);
        PairingPage page = (PairingPage) app.casa.getSupportFragmentManager().findFragmentByTag("PairingPage");
        assertNotNull(page);
        return page;
    }

    @Test
    public void pairingPageOffersTheNearestLampAndPairsIt() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:01");
        Launcher app = startNear(lamp, new JSONObject(LampScreensTest.LAMP_FIXTURE));
        Network2 network = app.casa.domain.currentNetwork;
        PairingPage page = openPairingPage(app);
        app.screenshot("pairing-1-offered");
        // The page offers the only advertising lamp, compared by parsed address.
        assertEquals(UnitAddress.parse(lamp.address), page.device.getAddress2());
        assertEquals(lamp.name, page.nameText.getText().toString());
        page.pairButton.performClick();
        app.run(1);
        confirm(app);
        // Pairing needs the pair button and then the confirmation dialog; pairedCount reaching 1
        // marks the lamp as paired.
        assertTrue(app.runUntil(10, () -> page.pairedCount == 1));
        app.screenshot("pairing-2-paired");
        // The lamp's network id, printed as 12 lowercase hex digits, must equal the network's
        // uuid; for example, 0x1a2b prints as 000000001a2b.
        assertEquals(network.uuid, String.format("%012x", lamp.networkId));
        // The unit found by the id the lamp was given must carry the lamp's address.
        Unit unit = network.findUnitById(lamp.unitId);
        assertEquals(UnitAddress.parse(lamp.address), unit.getAddress());
    }

    @Test
    public void pairingPageSkipsLampsAndTakesOnePickedFromNearbyDevices() throws Exception {
        LampStandIn near = new LampStandIn("C0:FF:EE:00:02:07");
        Launcher app = startNear(near, new JSONObject(LampScreensTest.LAMP_FIXTURE));
        LampStandIn far = new LampStandIn("C0:FF:EE:00:02:08");
        // With far at -60 the page still opens on near, as asserted below, so far is not the first
        // lamp offered.
        far.rssi = -60;
        far.advertise(app.adapter());
        app.run(1);
        PairingPage page = openPairingPage(app);
        assertEquals(UnitAddress.parse(near.address), page.device.getAddress2());

        // "Select device" lists the unpaired lamps nearby; a tap on one brings it to the page.
        page.otherButton.performClick();
        app.run(2);
        DevicePage nearby = (DevicePage) app.casa.getSupportFragmentManager().findFragmentByTag("DevicePage");
        app.screenshot("pairing-3-select");
        Device farDevice = app.casa.bluetoothConnector.getDevice(UnitAddress.parse(far.address));
        // The row index comes from deviceList and is used as a child index of lampList. This holds
        // only while every row is on screen and in the same order.
        int row = nearby.deviceList.indexOf(farDevice);
        nearby.lampList.performItemClick(nearby.lampList.getChildAt(row), row, 0);
        app.run(2);
        // Tapping far on the device page replaces the device shown on the pairing page.
        assertEquals(farDevice, page.device);

        // Skipped lamps are not offered again while the page is open.
        page.skipButton.performClick();
        app.run(1);
        // Skipping far brings back near; skipping near as well leaves no device and a disabled
        // pair button.
        assertEquals(UnitAddress.parse(near.address), page.device.getAddress2());
        page.skipButton.performClick();
        app.run(2);
        assertEquals(null, page.device);
        assertTrue(!page.pairButton.isEnabled());
    }

    /** Pairs the lamp through the connector; it then advertises its network and unit. */
    static Launcher startPaired(LampStandIn lamp, JSONObject fixture) throws Exception {
        Launcher app = startNear(lamp, fixture);
        // A one-element array lets the callback hand its result out of the lambda; it stays null
        // until the pair call answers.
        Boolean[] result = new Boolean[1];
        BluetoothConnector.pair(app.casa.bluetoothConnector.getDevice(UnitAddress.parse(lamp.address)),
                app.casa.domain.currentNetwork, null, false, ok -> result[0] = ok);
        // Both a finished call and a true result are required, so a failed pairing stops the test
        // here.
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
        // The unpair page is registered under the lowercase tag unpairPage and targets the lamp
        // that the lamp page was showing.
        UnpairPage unpair = (UnpairPage) app.casa.getSupportFragmentManager().findFragmentByTag("unpairPage");
        assertEquals(UnitAddress.parse(lamp.address), unpair.device.getAddress2());
        // Before the lamp is switched on again it refuses: the page says so and offers Start again.
        unpair.startButton.performClick();
        // The start button is enabled again once the failed attempt ends, which is the moment the
        // test waits for.
        assertTrue(app.runUntil(20, () -> unpair.startButton.isEnabled()));
        assertEquals(app.casa.getString(R.string.unpair_failure), unpair.unpairLabel.getText().toString());
        // After the refusal the lamp still holds a network id. Opening unpairWindow lets the
        // second attempt succeed and reset the id to 0.
        assertTrue(lamp.networkId != 0);
        lamp.unpairWindow = true;
        unpair.startButton.performClick();
        assertTrue(app.runUntil(10, () -> unpair.unpairState == UnpairState.UnpairStateSucceeded));
        app.screenshot("lamp-unpair-2-done");
        assertEquals(0, lamp.networkId);
    }

    @Test
    public void lampPageUpdatesTheLampsFirmware() throws Exception {
        LampStandIn lamp = new LampStandIn("C0:FF:EE:00:02:03");
        // The cloud fixture announces firmware 0x0106, and app.cloud serves an image built for
        // that version under the same fixture id.
        Launcher app = startPaired(lamp, new JSONObject(LampScreensTest.LAMP_FIXTURE).put("latestFirmware", 0x0106));
        app.cloud.firmwareImages.put("101", LampStandIn.firmwareImage(0x0106, 2, 200));
        LampPage page = LampScreensTest.openLampPage(app);
        // Waits for the device to report an update before the update button is tapped.
        assertTrue(app.runUntil(10, () -> page.unit.getDevice().hasUpdate()));
        page.getView().findViewById(R.id.lamp_update_button_view).performClick();
        app.run(1);
        UpdatePage update = (UpdatePage) app.casa.getSupportFragmentManager().findFragmentByTag("UpdatePage");
        app.screenshot("lamp-update-1");
        update.startButton.performClick();
        // The transfer gets up to 40 steps; afterwards the lamp reports two blocks taken and the
        // new version 0x0106.
        assertTrue(app.runUntil(40, () -> update.finished));
        assertEquals(2, lamp.blocksTaken);
        assertEquals(0x0106, lamp.firmware);
    }

    /**
     * The main tabs of a saved protected network synced to the cloud, manual control on, whose
     * one unit (fixture 101, at C0:FF:EE:00:02:06) is offline.
     */
    static Launcher startWithOfflineUnit(JSONObject fixtureJson) throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.fixtures.put("101", fixtureJson);
        Launcher first = new Launcher(cloud);
        // The first launcher waits until fixture 101 is loaded from the cloud, so the virtual
        // device is built with that fixture info.
        FixtureInfo fixture = first.casa.domain.getFixtureInfo(101);
        first.runUntil(5, () -> fixture.status == FixtureStatus.FixtureStatusLoaded);
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        network.managerPassword = "manage";
        network.setNetworkType(NetworkType.NetworkTypeProtected);
        // Manual control is switched on through a fresh AccessRight in the network settings.
        network.getSettings().control = new AccessRight();
        network.getSettings().control.enabled = true;
        // The unit is paired from a VirtualDevice whose address no LampStandIn in these tests
        // advertises.
        VirtualDevice device = new VirtualDevice(UnitAddress.parse("C0FFEE000206"), fixture);
        Unit unit = network.createUnit(device, null);
        unit.setDevice(device);
        network.finishPairing(unit, null, device, true);
        first.casa.domain.addNetwork(network);
        network.saveToDisk();
        // The first activity is destroyed after saving, so the second Launcher, which shares the
        // same CloudServer, starts from the saved network.
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher(cloud);
        // The main page must exist before the network is synchronized.
        assertTrue(app.runUntil(20, () -> app.casa.ui.getMainPage() != null));
        Network2 current = app.casa.domain.currentNetwork;
        current.synchronize(null);
        assertTrue(app.runUntil(10, () -> current.networkId != null && !current.isSyncing()));
        return app;
    }

    @Test
    public void lampPageReplacesTheLampGoneOfflineWithANewOneNearby() throws Exception {
        Launcher app = startWithOfflineUnit(new JSONObject(LampScreensTest.LAMP_FIXTURE));
        Network2 network = app.casa.domain.currentNetwork;
        LampStandIn spare = new LampStandIn("C0:FF:EE:00:02:05");
        spare.advertise(app.adapter());
        LampPage page = LampScreensTest.openLampPage(app);
        Unit unit = page.unit;
        page.getView().findViewById(R.id.lamp_replace_button_view).performClick();
        app.run(2);
        DevicePage nearby = (DevicePage) app.casa.getSupportFragmentManager().findFragmentByTag("DevicePage");
        // The device page opened by replace carries the unit to be replaced as its targetFixture.
        assertEquals(unit, nearby.targetFixture);
        app.screenshot("lamp-replace-1-nearby");
        // Row 0 is the spare, the only lamp advertising in this test.
        nearby.lampList.performItemClick(nearby.lampList.getChildAt(0), 0, 0);
        app.run(1);
        ((MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu"))
                .content.findViewById(R.string.btn_replaceWithThisDevice).performClick();
        app.run(1);
        confirm(app);
        // Replacing gives the spare the old unit's id and the network's id, and the unit then
        // takes the spare's address.
        assertTrue(app.runUntil(10, () -> spare.unitId != 0));
        assertEquals(unit.deviceId, spare.unitId);
        assertEquals(network.uuid, String.format("%012x", spare.networkId));
        assertTrue(app.runUntil(5, () -> UnitAddress.parse(spare.address).equals(unit.getAddress())));
    }

    /**
     * The main tabs of a saved network whose one unit is a DALI gateway (fixture 200001), its
     * stand-in advertising nearby with a gear at DALI addresses 0 and 1.
     */
    static GatewayStandIn startWithDaliGateway(Launcher[] app) throws Exception {
        // The Registry singleton is cleared so that no state from an earlier test reaches this
        // one.
        Registry.getInstance().clear();
        JSONObject fixture = new JSONObject().put("name", "DALI Bridge").put("model", "DALI Bridge").put("type", 0).put("smartSwitch", true);
        app[0] = Launcher.startWithSavedNetwork(network -> {
            // The gateway fixture is written under the data directory's fixtures folder as
            // 200001.plist before the unit is added.
            UiUtils.writeJson(new File(new File(network.domain.getDataDir(), "fixtures"), "200001.plist"), fixture);
            network.addUnitFromAddress("DALI BridgeID12345678OOBk1", 0, null, false);
        });
        Network2 network = app[0].casa.domain.currentNetwork;
        Unit unit = network.units.get(0);
        GatewayStandIn gateway = new GatewayStandIn(unit.address.toString());
        // The gateway takes its network id from the uuid read as hex, the reverse of the %012x
        // format the pairing tests compare with.
        gateway.networkId = Long.parseLong(network.uuid, 16);
        gateway.unitId = unit.deviceId;
        gateway.fixtureId = 0;
        gateway.state = new byte[] {1};
        // Two gears sit at DALI addresses 0 and 1; the second one's 1002 is the serial the details
        // page later reports.
        gateway.gears.add(new GatewayStandIn.Gear(0, 4050300000011L, 1001));
        gateway.gears.add(new GatewayStandIn.Gear(1, 4050300000028L, 1002));
        gateway.advertise(app[0].adapter());
        // Setup waits up to 20 steps until the unit is online and its device is connected.
        assertTrue(app[0].runUntil(20, () -> unit.online && BluetoothConnector.isConnected(unit.device)));
        return gateway;
    }

    /** Taps the row of a parameter page (DeviceInfoFragment) with the given key. */
    static void tapRow(Launcher app, DeviceInfoFragment page, String key) throws InterruptedException {
        ViewGroup list = page.getView().findViewById(R.id.parameter_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's tag is an Object array whose first element is the parameter key; when no
            // row matches, the helper throws.
            Object[] item = (Object[]) list.getChildAt(i).getTag();
            if (key.equals(item[0])) {
                list.getChildAt(i).performClick();
                app.run(1);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    @Test
    public void daliDeviceOpensFromTheGatewayUnitsPage() throws Exception {
        Launcher[] started = new Launcher[1];
        GatewayStandIn gateway = startWithDaliGateway(started);
        Launcher app = started[0];
        LampPage lampPage = LampScreensTest.openLampPage(app);
        lampPage.getView().findViewById(R.id.lamp_details_button_view).performClick();
        app.run(1);
        DaliDevicePage page = (DaliDevicePage) app.casa.getSupportFragmentManager().findFragmentByTag("DiagnosticsPage");
        DaliBus bus = lampPage.unit.getDaliDevice();
        // The bus scan gets up to 120 steps to reach scanner state 5 with no I/O running before
        // its results are read.
        assertTrue(app.runUntil(120, () -> page.scanner != null && page.scanner.state == 5 && !page.scanner.ioActive));
        app.screenshot("dali-screens-1-bus");
        assertEquals(2, bus.listActiveDevices().size());
        // findActiveDevice looks devices up by DALI address, and the gear at address 1 is the one
        // with serial 1002.
        DaliDevice second = bus.findActiveDevice(1);
        tapRow(app, page, second.key);
        SiteRoleController details = (SiteRoleController) app.casa.getSupportFragmentManager().findFragmentByTag("DALIDevicePage");
        app.screenshot("dali-screens-2-details");
        assertEquals(second, details.device);
        assertEquals(1002, details.device.getSerial());
        assertNotNull(details.findParameter("status"));

        // The "Change address" dialog takes 0-63 or 255: 64 is ignored, nothing goes to the bus.
        int frames = gateway.frames.size();
        // The frame count is taken just before the call, so an unchanged count afterwards shows
        // that no frame was sent.
        details.changeAddress(second, new View(app.casa), true, "64");
        app.run(2);
        assertEquals(1, second.address);
        assertEquals(1, gateway.gears.get(1).address);
        assertEquals(frames, gateway.frames.size());
    }

    /** A presence and daylight sensor (fixture type 3), its page opened from More > Sensors. */
    static LampPage openSensorPage(Launcher[] started) throws Exception {
        // A sensor fixture of type 3, with presence and one temperaturelimit control, is served
        // for the offline unit.
        Launcher app = startWithOfflineUnit(new JSONObject("{\"name\":\"Sensor\",\"type\":3,\"presenceCapable\":true,"
                + "\"controls\":[{\"type\":\"temperaturelimit\",\"id\":0,\"offset\":0,\"size\":1}]}"));
        started[0] = app;
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_sensors).performClick();
        app.run(1);
        SensorListPage sensors = (SensorListPage) app.casa.getSupportFragmentManager().findFragmentByTag("SensorListPage");
        assertEquals(1, sensors.shownUnits.size());
        // The sensor list tags each row with its unit, so the row is found by that tag.
        sensors.getView().findViewWithTag(sensors.shownUnits.get(0)).performClick();
        app.run(2);
        LampPage page = (LampPage) app.casa.getSupportFragmentManager().findFragmentByTag("UnitPage");
        assertEquals(sensors.shownUnits.get(0), page.unit);
        app.screenshot("sensor-1-page");
        return page;
    }

    @Test
    public void daylightSensorSensitivityIsPickedAndSavedOnlyWithDone() throws Exception {
        Launcher[] started = new Launcher[1];
        LampPage page = openSensorPage(started);
        Launcher app = started[0];
        float before = page.unit.getDaylightSensor().sensitivity;
        // The new value always differs from the rounded old one and stays within 1 to 10: 7 gives
        // 8, and 10 gives 1.
        int value = Math.round(before) % 10 + 1;
        pickSensitivity(app, page, value);
        // The action bar's left button leaves the daylight page without Done, so the picked value
        // must not be kept.
        app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarLeft).performClick();
        app.run(1);
        assertEquals(before, page.unit.getDaylightSensor().sensitivity, 0f);
        pickSensitivity(app, page, value);
        LampScreensTest.tapDone(app);
        // Picking again and tapping Done is what stores the value in the sensor.
        assertEquals(value, page.unit.getDaylightSensor().sensitivity, 0f);
    }

    /** The lamp page's daylight row, then the sensitivity row and its picker's value, OK. */
    static void pickSensitivity(Launcher app, LampPage page, int value) throws Exception {
        page.getView().findViewById(R.id.lamp_daylight_config_view).performClick();
        app.run(1);
        DaylightSensorPage daylight = (DaylightSensorPage) app.casa.getSupportFragmentManager().findFragmentByTag("DaylightSensorPage");
        // The sensitivity row is found by a string resource id that is used as its view id.
        daylight.getView().findViewById(R.string.daylight_sensitivity).performClick();
        app.run(1);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.casa.getSupportFragmentManager().findFragmentByTag("DaylightValue")).getDialog();
        app.screenshot("sensor-2-daylight");
        // The dialog's picker is found by walking its window's view tree.
        findPicker(dialog.getWindow().getDecorView()).setValue(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
    }

    static NumberPicker findPicker(View view) {
        // Depth-first search that returns the first NumberPicker in child order, or null when the
        // tree has none.
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void presenceSensorActionIsChangedAndSaved() throws Exception {
        Launcher[] started = new Launcher[1];
        LampPage page = openSensorPage(started);
        Launcher app = started[0];
        ControlActionType before = page.unit.getPresenceSensor().getType();
        page.getView().findViewById(R.id.lamp_presence_config_view).performClick();
        app.run(1);
        UnitControlSettingsPage presence = (UnitControlSettingsPage) app.casa.getSupportFragmentManager().findFragmentByTag("PresenceSensorPage");
        app.screenshot("sensor-3-presence");
        // pickAnotherType returns the type it chose, which must then be the presence sensor's
        // stored type.
        ControlActionType chosen = LampScreensTest.pickAnotherType(app, presence, before);
        assertEquals(chosen, page.unit.getPresenceSensor().getType());
    }

    /** The row of the other devices page that holds a device. */
    static View gatewayRow(OtherDevicesPage page) {
        RecyclerView list = page.getView().findViewById(R.id.gateway_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows with a DeviceViewHolder count, and only attached children are searched;
            // null means no device row is shown.
            if (DeviceViewHolder.fromView(list.getChildAt(i)) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void otherDevicesListsTheGatewayOpensItAndRemovesIt() throws Exception {
        Launcher app = startWithOfflineUnit(new JSONObject("{\"name\":\"Gateway\",\"type\":1}"));
        // The gateways option is switched on before More is opened.
        app.casa.domain.gatewaysEnabled = true;
        Network2 network = app.casa.domain.currentNetwork;
        Unit unit = network.units.get(0);
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_other_devices).performClick();
        app.run(2);
        OtherDevicesPage page = (OtherDevicesPage) app.casa.getSupportFragmentManager().findFragmentByTag("OtherDevicesPage");
        app.screenshot("other-devices-1");
        View row = gatewayRow(page);
        assertEquals(unit, DeviceViewHolder.fromView(row).device.getUnit());

        // A plain tap on the device row opens its unit page; back then returns to the list for the
        // long press.
        row.performClick();
        app.run(1);
        LampPage unitPage = (LampPage) app.casa.getSupportFragmentManager().findFragmentByTag("UnitPage");
        assertEquals(unit, unitPage.unit);
        app.casa.onBackPressed();
        app.run(1);

        gatewayRow(page).performLongClick();
        app.run(1);
        menuEntry(app, "GatewayMenu", R.string.btn_remove);
        app.run(1);
        // Remove takes the unit out of the network and its row off the list.
        assertTrue(!network.units.contains(unit));
        assertEquals(null, gatewayRow(page));
    }

    /** Taps the entry of the menu shown under the tag. */
    static void menuEntry(Launcher app, String tag, int entry) throws InterruptedException {
        ((MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag(tag)).content.findViewById(entry).performClick();
        app.run(1);
    }

    /** Types the password into the dialog askForPassword shows and taps OK. */
    static AlertDialog enterPassword(Launcher app, String password) throws InterruptedException {
        // The dialog is returned so that a caller can wait until a different dialog is on screen.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void aGuestGetsTheLampPageOnlyWithTheManagerPassword() throws Exception {
        Launcher app = startWithOfflineUnit(new JSONObject(LampScreensTest.LAMP_FIXTURE));
        Network2 network = app.casa.domain.currentNetwork;
        // The network role drops to user, so opening a unit needs the manager password.
        network.role = AccessRole.RoleUser;
        UnitView cell = (UnitView) LampScreensTest.lampsTab(app).adapter.getItem(0);
        long now = SystemClock.uptimeMillis();
        // Two down-up pairs 120 ms apart at (10, 10), each held 40 ms, form a double tap on the
        // first cell; the loop runs for t = 0 and t = 120.
        for (int t = 0; t <= 120; t += 120) {
            cell.rootView.dispatchTouchEvent(MotionEvent.obtain(now + t, now + t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            cell.rootView.dispatchTouchEvent(MotionEvent.obtain(now + t, now + t + 40, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        app.run(2);
        app.screenshot("role-1-password");
        AlertDialog wrong = enterPassword(app, "guess");
        // A wrong password is answered by a new dialog replacing the one just used, and no unit
        // page opens.
        assertTrue(app.runUntil(10, () -> ShadowDialog.getLatestDialog() != wrong));
        assertEquals(null, app.casa.getSupportFragmentManager().findFragmentByTag("UnitPage"));
        // The manager password set by startWithOfflineUnit opens the unit page and raises the role
        // to admin.
        enterPassword(app, "manage");
        assertTrue(app.runUntil(10, () -> app.casa.getSupportFragmentManager().findFragmentByTag("UnitPage") != null));
        assertEquals(AccessRole.RoleAdmin, network.role);
    }

    @Test
    public void weekdayHoursPastTheDayAreHeldToTheLastHour() throws Exception {
        Launcher app = LampScreensTest.startWithLamp(network -> { });
        app.openTab(6021).findFragment(app.casa.ui.getMainPage().getPageTag("MorePage")).getView()
                .findViewById(R.id.more_network_setup).performClick();
        app.run(1);
        app.casa.getSupportFragmentManager().findFragmentByTag("NetworkSetupPage").getView()
                .findViewById(R.id.more_network_setup_control).performClick();
        app.run(1);
        NetworkControlOptionsPage options = (NetworkControlOptionsPage) app.casa.getSupportFragmentManager().findFragmentByTag("NetworkControlOptionsPage");
        // Index 1 of the control options' weekday list is the entry edited here.
        WeekdaySettings tuesday = options.options.weekdays.get(1);
        options.getView().findViewWithTag(tuesday).performClick();
        app.run(1);
        View weekday = app.casa.getSupportFragmentManager().findFragmentByTag("WeekdayOptionsPage").getView();
        ((EditText) weekday.findViewById(R.id.weekday_start)).setText("-6");
        ((EditText) weekday.findViewById(R.id.weekday_end)).setText("30");
        // Typing alone updates the settings object, before any save: -6 yields a start hour of 6
        // and 30 an end hour of 23.
        assertEquals(6, tuesday.startHour);
        assertEquals(23, tuesday.endHour);
        // Back to the control options, whose Done saves them.
        app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarLeft).performClick();
        app.run(1);
        LampScreensTest.tapDone(app);
        // After back and Done, the saved control settings keep the end hour 23.
        assertEquals(23, app.casa.domain.currentNetwork.getSettings().control.weekdays.get(1).endHour);
    }
}
