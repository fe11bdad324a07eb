package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.control.AppHandlers;
import app.control.Control;
import app.control.FirmwareGrade;
import app.control.Network2;
import app.control.NetworkTaskScheduler;
import app.control.Registry;
import app.control.Unit;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliBus;
import app.pages.DaliDevicePage;
import app.pages.DeviceInfoFragment;
import app.pages.DevicePage;
import app.pages.DeviceRowClickListener;
import app.pages.MenuDialog;
import app.util.UiUtils;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/**
 * DALI jobs with the gateway reached directly: its network is saved but not open (the start shows
 * the network list), so the network has no Bluetooth link of its own and DaliBus.isAdapterReady
 * holds; the gateway is found on the nearby-devices page, whose diagnostics open its DALI page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DaliDirectTest {

    /** Taps the first row of the page whose item (key, value, label, action, flags) matches. */
    static void tapRow(DeviceInfoFragment page, Predicate<Object[]> match) {
        View row = findRow(page.getView(), match);
        assertTrue(row != null);
        row.performClick();
    }

    static View findRow(View view, Predicate<Object[]> match) {
        if (view.getTag() instanceof Object[] && match.test((Object[]) view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View row = findRow(((ViewGroup) view).getChildAt(i), match);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    static MenuDialog menu(Launcher app, String tag) {
        return (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    Launcher app;
    Network2 network;
    Unit unit;
    GatewayStandIn gateway;

    /**
     * Saves the DALI network (and another one), starts the app again, and opens the DALI page of
     * the gateway with these gears from the nearby devices; returns it once the bus is scanned.
     */
    DaliDevicePage scanDirectly(GatewayStandIn.Gear... gears) throws Exception {
        Registry.getInstance().clear();
        Launcher first = new Launcher();
        String uuid = null;
        for (String name : new String[] {"DALI site", "Office"}) {
            Network2 network = first.casa.domain.createNetwork();
            network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
            network.name = name;
            if (uuid == null) {
                UiUtils.writeJson(new File(new File(network.domain.getDataDir(), "fixtures"), DaliJobsTest.DALI_FIXTURE + ".plist"),
                        DaliJobsTest.fixture("DALI Bridge", 0));
                network.addUnitFromAddress("DALI BridgeID12345678OOBk1", 0, null, false);
                uuid = network.uuid;
            }
            first.casa.domain.addNetwork(network);
            network.saveToDisk();
        }
        first.controller.pause().stop().destroy();
        app = new Launcher();
        app.casa.domain.developerMode = true;
        assertTrue(app.runUntil(20, () -> app.casa.ui.networksShown));
        app.run(1);
        network = app.casa.domain.findNetwork(uuid);
        unit = network.units.get(0);
        gateway = new GatewayStandIn(unit.address.toString());
        gateway.networkId = Long.parseLong(network.uuid, 16);
        gateway.unitId = unit.deviceId;
        gateway.state = new byte[] {1};
        gateway.gears.addAll(Arrays.asList(gears));
        gateway.advertise(app.adapter());
        // Back from the network list to the scanner, whose "Devices" opens the nearby devices.
        app.casa.onBackPressed();
        app.run(1);
        app.casa.ui.scannerPage.getView().findViewById(R.id.devices_label).performClick();
        app.run(2);
        DevicePage nearby = (DevicePage) app.casa.getSupportFragmentManager().findFragmentByTag("NearbyDevicesPage");
        nearby.lampList.performItemClick(nearby.lampList.getChildAt(0), 0, 0);
        app.run(1);
        menu(app, "DeviceMenu").content.findViewById(R.string.feedback_diagnostics).performClick();
        app.run(2);
        DaliDevicePage page = (DaliDevicePage) app.casa.getSupportFragmentManager().findFragmentByTag("DiagnosticsPage");
        assertTrue(app.runUntil(60, () -> page.scanner != null && page.scanner.state == 5 && !page.scanner.ioActive));
        assertNull(network.controller.gateway);
        assertTrue(unit.getDaliDevice().isAdapterReady());
        return page;
    }

    @Test
    public void theDeviceMenusOpenWhenTheGatewayIsReachedDirectly() throws Exception {
        DaliDevicePage page = scanDirectly(new GatewayStandIn.Gear(0, 4050300000011L, 1001),
                new GatewayStandIn.Gear(1, 4050300000028L, 1002));

        // The unit address row's menu: "Identify devices" flashes every device on the bus.
        tapRow(page, item -> "address".equals(item[0]));
        app.run(1);
        menu(app, "DiagnosticMenu").content.findViewById(R.string.btn_identifyDevice).performClick();
        app.run(2);
        assertEquals(2, gateway.gear(0).identified);
        assertEquals(2, gateway.gear(1).identified);

        // A device's row opens its details, which query its status and groups afresh; their
        // address row's menu: "Identify address".
        gateway.gear(1).status = 0x02;
        gateway.gear(1).groups = 1 << 2;
        tapRow(page, item -> item[3] instanceof DeviceRowClickListener && ((DeviceRowClickListener) item[3]).device.address == 1);
        app.run(1);
        SiteRoleController details = (SiteRoleController) app.casa.getSupportFragmentManager().findFragmentByTag("DALIDevicePage");
        assertTrue(app.runUntil(5, () -> details.device.getGroups() == 1 << 2));
        assertEquals(2, details.device.getStatus());
        tapRow(details, item -> "address".equals(item[0]));
        app.run(1);
        app.screenshot("dali-direct-menu");
        menu(app, "DALIDevicePageMenu").content.findViewById(R.string.btn_identifyDevice).performClick();
        app.run(2);
        assertEquals(4, gateway.gear(1).identified);
        assertEquals(2, gateway.gear(0).identified);
    }

    /**
     * The unit address row's menu: "Scan DALI devices", once confirmed, scans the whole bus again
     * and finds a gear added since; "Clear DALI details" then forgets every device and the unit's
     * read details, which are stored and marked for sync.
     */
    @Test
    public void theBusIsScannedAgainAndItsRecordsCleared() throws Exception {
        DaliDevicePage page = scanDirectly(new GatewayStandIn.Gear(0, 4050300000011L, 1001));
        DaliBus bus = unit.getDaliDevice();
        assertEquals(1, bus.listActiveDevices().size());
        gateway.gears.add(new GatewayStandIn.Gear(5, 4050300000042L, 1005));

        tapRow(page, item -> "address".equals(item[0]));
        app.run(1);
        menu(app, "DiagnosticMenu").content.findViewById(R.string.scan_devices).performClick();
        app.run(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.runUntil(60, () -> bus.findActiveDevice(5) != null && page.scanner.state == 5 && !page.scanner.ioActive));
        assertEquals(1005, bus.findActiveDevice(5).getSerialNumber());
        assertTrue(findRow(page.getView(), item -> item[3] instanceof DeviceRowClickListener
                && ((DeviceRowClickListener) item[3]).device.address == 5) != null);

        // A value read from the unit, as the network's tasks keep them.
        Registry details = unit.getUnitDetails();
        details.cache.put("extended_time", System.currentTimeMillis());
        int revision = unit.configRevision;
        tapRow(page, item -> "address".equals(item[0]));
        app.run(1);
        menu(app, "DiagnosticMenu").content.findViewById(R.string.btn_clearMode).performClick();
        app.run(1);
        assertTrue(bus.listActiveDevices().isEmpty() && bus.findPresentDevices().isEmpty());
        assertNull(findRow(page.getView(), item -> item[3] instanceof DeviceRowClickListener));
        assertTrue(details.cache.isEmpty());
        assertEquals(revision + 1, unit.configRevision);
        assertEquals(0, new JSONObject(Registry.readCached(details.key, app.casa)).length());
    }

    /**
     * The network's refresh timer (started for every network of the domain) runs the energy
     * reader of a network with logging on: the counters of the gateway's energy devices are summed
     * into the unit's energy control.
     */
    @Test
    public void theNetworkTimerSumsTheEnergyOfTheDevices() throws Exception {
        scanDirectly(DaliJobsTest.energy(new GatewayStandIn.Gear(0, 4050300000011L, 1001), 1500, 40),
                DaliJobsTest.energy(new GatewayStandIn.Gear(1, 4050300000028L, 1002), 500, 20),
                new GatewayStandIn.Gear(2, 4050300000035L, 1003));
        // The energy bit of those that the gateway page's logging switches set (setAllowUnpair).
        network.settingsFlags |= 32;
        // The timer's first step comes 10 s after the start and schedules the energy reader; its
        // 100 s delay is cut short here.
        NetworkTaskScheduler timer = (NetworkTaskScheduler) network.refreshTimer;
        assertTrue(app.runUntil(20, () -> timer.state == 2));
        AppHandlers.handler.post(() -> {
            timer.tasks.get(0).nextRunTime = System.currentTimeMillis();
            timer.nextTask = null;
            timer.nextRunAt = 0;
        });
        assertTrue(app.runUntil(60, () -> unit.getUnitDetails().entry.energy != null
                && unit.getUnitDetails().entry.energy.getDouble("energy_total") > 0));
        Control energy = unit.getUnitDetails().entry.energy;
        assertEquals(3 * 2000, energy.getDouble("energy_total"), 0);
        assertEquals(60, energy.getDouble("output_power"), 0);
    }
}
