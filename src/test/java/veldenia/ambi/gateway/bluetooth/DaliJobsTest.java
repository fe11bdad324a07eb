/*
 * Drives the app's DALI screens end to end under Robolectric, against a GatewayStandIn whose gears
 * answer the frames the app writes. start() must run first in each test: it writes a model
 * fixture, launches the app with a saved network holding one unit, and fills the fields below once
 * that unit is online over the gateway's link. The page helpers then open the DALI page, wait for
 * its scan, and open or refresh one device's details. The static builders fill gear memory banks
 * before start. Each test then checks what the app parsed, or what the gateway's gears and frames
 * recorded.
 */
package veldenia.ambi.gateway.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.bluetooth.device.Loader;
import app.control.Network2;
import app.control.Registry;
import app.control.Unit;
import app.core.pages.SiteRoleController;
import app.dali.device.DaliBus;
import app.dali.device.DaliDevice;
import app.pages.DaliDevicePage;
import app.pages.LampPage;
import app.pages.Popover;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/** DALI jobs from the start: a saved network with a DALI unit, its gateway stand-in nearby. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DaliJobsTest {
    /**
     * File name of the model fixture that start writes under the network's fixtures directory
     * before the unit is added.
     */
    static final int DALI_FIXTURE = 200001;

    /**
     * These four fields are set by start(). The page helpers read them, so they are null until
     * start has run.
     */
    Launcher app;
    Network2 network;
    Unit unit;
    GatewayStandIn gateway;

    /** The main tabs of a saved network with one DALI unit, whose gateway advertises nearby. */
    void start(GatewayStandIn.Gear... gears) throws Exception {
        // The default model is "DALI Bridge" with type 0. savesTheGatewaysDaliSettings passes
        // "DALI Gateway" with type 1 instead, to get the gateway parameters on the unit's page.
        start(fixture("DALI Bridge", 0), gears);
    }

    void start(JSONObject fixture, GatewayStandIn.Gear... gears) throws Exception {
        // Only when the dali.log system property names a file do Robolectric's log stream and Log2
        // output go there. Otherwise logging stays as configured.
        if (System.getProperty("dali.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream(System.getProperty("dali.log")));
            Log2.enabled = true;
        }
        // Unit registries (with their DALI buses) are kept by device address for the process.
        Registry.getInstance().clear();
        // The lambda gets the saved network before the app starts, so the fixture file exists by
        // the time addUnitFromAddress looks the unit up.
        app = Launcher.startWithSavedNetwork(network -> {
            UiUtils.writeJson(new File(new File(network.domain.getDataDir(), "fixtures"), DALI_FIXTURE + ".plist"),
                    fixture);
            network.addUnitFromAddress("DALI BridgeID12345678OOBk1", 0, null, false);
        });
        // The unit at index 0 is the one unit the lambda added.
        network = app.casa.domain.currentNetwork;
        unit = network.units.get(0);
        // The gateway takes the unit's address so the app's scan matches it. The network uuid is
        // parsed as hexadecimal, so it must fit a long. The one-byte state is what GatewayRelay
        // reports on STATE_UUID once the app subscribes.
        gateway = new GatewayStandIn(unit.address.toString());
        gateway.networkId = Long.parseLong(network.uuid, 16);
        gateway.unitId = unit.deviceId;
        gateway.fixtureId = 0;
        gateway.state = new byte[] {1};
        // Gears are added before advertise so that the bus is already populated when the app first
        // connects.
        for (GatewayStandIn.Gear gear : gears) {
            gateway.gears.add(gear);
        }
        gateway.advertise(app.adapter());
        // The wait gives up after its limit without failing, so the assertions that follow are
        // what catch a link that never came up.
        app.runUntil(20, () -> unit.online && BluetoothConnector.isConnected(unit.device));
        assertTrue(unit.online);
        assertTrue(unit.device instanceof app.bluetooth.device.BtDevice);
    }

    /**
     * JSONException is wrapped as unchecked so the fixture can be built inline in start's argument
     * list.
     */
    static JSONObject fixture(String model, int type) {
        try {
            return new JSONObject().put("name", model).put("model", model).put("type", type);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unit's DALI page, as LampPage's details button opens it. */
    DaliDevicePage openDaliPage() throws InterruptedException {
        // The page is opened first and given its device, unit and title afterwards. The single run
        // lets the queued work start.
        DaliDevicePage page = (DaliDevicePage) Popover.newPopover(DaliDevicePage.class.getName(), null, null, null);
        UI.openPage(page, "DiagnosticsPage", true, true);
        page.setDevice(unit.getDevice());
        page.unit = unit;
        page.title = unit.name();
        app.run(1);
        return page;
    }

    /** The DALI page once both passes of its scan are through. */
    DaliDevicePage scannedDaliPage() throws InterruptedException {
        DaliDevicePage page = openDaliPage();
        // The wait's result is asserted, so a scan that stalls fails here rather than at a later
        // null. statusScanFindsUnaddressedGearAndStopsAtAFramingError waits for state 7 instead,
        // because its scan stops early.
        assertTrue(app.runUntil(120, () -> page.scanner != null && page.scanner.state == 5 && !page.scanner.ioActive));
        return page;
    }

    /** The details page of the device at the address, as its row on the DALI page opens it. */
    SiteRoleController openDetails(DaliDevicePage page, int address) throws InterruptedException {
        // findActiveDevice needs the scanned bus, so call this on a page from scannedDaliPage. The
        // cast result is null if no fragment with the tag "DALIDevicePage" was added.
        page.openDetails(unit.getDaliDevice().findActiveDevice(address));
        app.run(1);
        return (SiteRoleController) app.casa.getSupportFragmentManager().findFragmentByTag("DALIDevicePage");
    }

    /** The details page's energy row action: the device's values are read again. */
    DaliDevice refreshDetails(DaliDevicePage page, int address, String lastKey) throws InterruptedException {
        SiteRoleController details = openDetails(page, address);
        details.refreshDevice(details.device);
        // With a key, the wait lasts up to 30 until that key has a value; tests pass the key read
        // last, for example "CCT". With null, the condition is never true, so it runs 8 and then
        // passes through the "|| lastKey == null" branch.
        assertTrue(app.runUntil(lastKey != null ? 30 : 8, () -> lastKey != null && details.device.getValue(lastKey) != null) || lastKey == null);
        return details.device;
    }

    /** DALI-2 bank 1: luminaire data. */
    static GatewayStandIn.Gear luminaire(GatewayStandIn.Gear gear, int year, int week, int power, int lumen, int cri, int cct, String model) {
        // Makes bank 1 with 120 locations, so location 0 holds 119. The model text starts at
        // location 60, so it must fit in 60 bytes. readsIdentityAndLuminaireData passes year 23
        // and week 12 and expects "2023:12". Adding 50 to deviceTypes makes the gear answer the
        // extended version query for type 50.
        byte[] bank = gear.bank(1, 120);
        GatewayStandIn.Gear.put(bank, 3, 6, 4050300099994L);
        GatewayStandIn.Gear.put(bank, 9, 8, 77);
        bank[18] = 3;
        bank[19] = (byte) year;
        bank[20] = (byte) week;
        GatewayStandIn.Gear.put(bank, 21, 2, power);
        GatewayStandIn.Gear.put(bank, 23, 2, power / 10);
        GatewayStandIn.Gear.put(bank, 29, 3, lumen);
        bank[32] = (byte) cri;
        GatewayStandIn.Gear.put(bank, 33, 2, cct);
        System.arraycopy(model.getBytes(), 0, bank, 60, model.length());
        gear.deviceTypes.add(50);
        return gear;
    }

    /** DT51 banks 0xCA-0xCC from offset 4: exponent, 6-byte counter, exponent, 4-byte power. */
    static GatewayStandIn.Gear energy(GatewayStandIn.Gear gear, long activeWh, long watts) {
        // Covers 0xCA, 0xCB and 0xCC, scaling the counter by 0xCD minus the bank number: 3, 2 and
        // 1 times activeWh. With 1500, that gives the 4500, 3000 and 1500 that readsEnergyCounters
        // expects. The exponent bytes at 4 and 11 stay 0, and the power at 12 is the same in each
        // bank.
        for (int number = 0xCA; number <= 0xCC; number++) {
            byte[] bank = gear.bank(number, 16);
            GatewayStandIn.Gear.put(bank, 5, 6, activeWh * (0xCD - number));
            GatewayStandIn.Gear.put(bank, 12, 4, watts);
        }
        gear.deviceTypes.add(51);
        return gear;
    }

    /** DT52 banks 0xCD (gear) and 0xCE (lamp) diagnostics. */
    static GatewayStandIn.Gear diagnostics(GatewayStandIn.Gear gear) {
        // Bank 0xCD gets 29 locations. readsDiagnosticsAndVendorCounters expects 7200 operating
        // time and 12 system starts as written, and the 2300 at location 11 as an input voltage of
        // 230.
        byte[] cd = gear.bank(0xCD, 29);
        GatewayStandIn.Gear.put(cd, 4, 4, 7200);
        GatewayStandIn.Gear.put(cd, 8, 3, 12);
        GatewayStandIn.Gear.put(cd, 11, 2, 2300);
        cd[14] = 80;
        cd[15] = 1;
        cd[16] = 2;
        cd[27] = 95;
        cd[28] = 50;
        // Bank 0xCE gets 33 locations. The test expects 9 lamp starts and 3600 lamp time as
        // written, and the 420 at location 18 as an output voltage of 42.
        byte[] ce = gear.bank(0xCE, 33);
        GatewayStandIn.Gear.put(ce, 7, 3, 9);
        GatewayStandIn.Gear.put(ce, 14, 4, 3600);
        GatewayStandIn.Gear.put(ce, 18, 2, 420);
        GatewayStandIn.Gear.put(ce, 20, 2, 350);
        ce[30] = 105;
        gear.deviceTypes.add(52);
        return gear;
    }

    /** A vendor (SR) driver: bank 50 marks it, 0x32 holds its model name, 0x42 capabilities, 0x44 counters. */
    static GatewayStandIn.Gear vendor(GatewayStandIn.Gear gear, String model) {
        // Bank 50 is created with only its size byte set. The names bank has 0x19 + 40 = 65
        // locations, with the model at 0x19 and zero padding after it, which is why the test trims
        // sr.model. No device type is added here.
        gear.bank(50, 9);
        byte[] names = gear.bank(0x32, 0x19 + 40);
        System.arraycopy(model.getBytes(), 0, names, 0x19, model.length());
        gear.bank(0x42, 5)[4] = 3;
        byte[] counters = gear.bank(0x44, 23);
        // readsDiagnosticsAndVendorCounters expects these as energy_total 5000, energy_rst 2.5
        // (from 2500), output_power 25.5 (from 255), input_current 0.11 (from 110), system_starts
        // 44, and operating_time 1000 * 3600.
        GatewayStandIn.Gear.put(counters, 4, 4, 5000);
        GatewayStandIn.Gear.put(counters, 8, 4, 2500);
        GatewayStandIn.Gear.put(counters, 12, 2, 255);
        GatewayStandIn.Gear.put(counters, 14, 2, 2310);
        GatewayStandIn.Gear.put(counters, 16, 2, 110);
        GatewayStandIn.Gear.put(counters, 18, 2, 44);
        GatewayStandIn.Gear.put(counters, 20, 3, 1000);
        return gear;
    }

    @Test
    public void listsTheDaliDevicesOnTheBusWithTheirStatus() throws Exception {
        // There are gears at addresses 0 and 1 and nothing at 2, so the scan's query of address 2
        // gets no answer.
        start(new GatewayStandIn.Gear(0, 4050300000011L, 1001), new GatewayStandIn.Gear(1, 4050300000028L, 1002));
        // Status 0x02 on gear 1 is what the second listed device must report.
        gateway.gear(1).status = 0x02;
        DaliDevicePage page = scannedDaliPage();
        DaliBus bus = unit.getDaliDevice();
        assertNotNull(bus);
        app.screenshot("dali-1-devices");
        assertEquals(2, bus.listActiveDevices().size());
        DaliDevice first = bus.listActiveDevices().get(0);
        assertEquals(1001, first.getSerial());
        assertEquals(2, bus.listActiveDevices().get(1).getStatus());
        // The next address gives no answer: its entry is offline, not listed.
        assertTrue(bus.devicesByKey.get(DaliDevice.keyFor(2)).isOffline());
    }

    @Test
    public void readsIdentityAndLuminaireData() throws Exception {
        // The luminaire bank's CCT, 3000, is the key waited for, so the details are fully read
        // before the asserts.
        start(luminaire(new GatewayStandIn.Gear(0, 4050300000011L, 1001), 23, 12, 350, 4200, 82, 3000, "Panel 600"));
        DaliDevice device = refreshDetails(scannedDaliPage(), 0, "CCT");
        app.screenshot("dali-2-details");
        assertEquals(4050300000011L, device.getGtin());
        assertEquals(1001, device.getSerial());
        assertEquals("Panel 600", device.model);
        assertEquals("2023:12", device.getString("manufacture_date"));
        assertEquals(350, device.getDouble("nominal_input_power"), 0);
        assertEquals(4200, device.getDouble("nominal_light_output"), 0);
        assertEquals(82, device.getDouble("CRI"), 0);
        assertEquals(3000, device.getDouble("CCT"), 0);
    }

    @Test
    public void readsEnergyCounters() throws Exception {
        // An energy of 1500 Wh with 40 W gives the tripled, doubled and single counters checked
        // below.
        start(energy(new GatewayStandIn.Gear(0, 4050300000011L, 1001), 1500, 40));
        DaliDevice device = refreshDetails(scannedDaliPage(), 0, "loadside_energy");
        assertEquals(3 * 1500, device.getDouble("energy_total"), 0);
        assertEquals(40, device.getDouble("output_power"), 0);
        assertEquals(2 * 1500, device.getDouble("apparent_energy"), 0);
        assertEquals(1500, device.getDouble("loadside_energy"), 0);
    }

    /** A view with the id of a menu item or button of a page, as its click reaches the page. */
    android.view.View button(int id) {
        android.view.View view = new android.view.View(app.casa);
        view.setId(id);
        return view;
    }

    @Test
    public void identifiesADeviceAGroupAndAll() throws Exception {
        start(new GatewayStandIn.Gear(0, 4050300000011L, 1001), new GatewayStandIn.Gear(1, 4050300000028L, 1002),
                new GatewayStandIn.Gear(2, 4050300000035L, 1003));
        // Gears 1 and 2 join group 3, and gear 0 stays in no group, so group commands must miss
        // it.
        gateway.gear(1).groups = 1 << 3;
        gateway.gear(2).groups = 1 << 3;
        DaliDevicePage page = scannedDaliPage();
        SiteRoleController details = openDetails(page, 0);
        // One identify action leaves the addressed gear's count at 2, while gear 1's count stays
        // 0.
        details.onClick(button(R.string.btn_identifyDevice));
        app.run(2);
        assertEquals(2, gateway.gear(0).identified);
        assertEquals(0, gateway.gear(1).identified);
        // The group's "Identify group" dialog answered with group 3: the group's devices identify.
        details.changeGroup(2, details.device, button(R.string.btn_group), true, "3");
        app.run(2);
        assertEquals(2, gateway.gear(1).identified);
        assertEquals(2, gateway.gear(2).identified);
        assertEquals(2, gateway.gear(0).identified);
        // A level of -1 means no DIRECT ARC POWER frame reached gear 1 during the group identify.
        assertEquals(-1, gateway.gear(1).level);
        app.casa.onBackPressed();
        app.run(1);
        // This is the page-level identify. Every gear ends with at least 2, and gear 0 had 2
        // already.
        page.onClick(button(R.string.btn_identifyDevice));
        app.run(2);
        for (GatewayStandIn.Gear gear : gateway.gears) {
            assertTrue(gear.identified >= 2);
        }
    }

    /**
     * Finds a gear by the serial the Gear constructor writes at bank 0 locations 11 to 18, because
     * gear(address) cannot be used once addresses change. It returns null when no serial matches.
     */
    GatewayStandIn.Gear gearWithSerial(long serial) {
        for (GatewayStandIn.Gear gear : gateway.gears) {
            if (GatewayStandIn.Gear.get(gear.banks.get(0), 11, 8) == serial) {
                return gear;
            }
        }
        return null;
    }

    @Test
    public void changesAShortAddressAndSwapsOntoOneInUse() throws Exception {
        start(new GatewayStandIn.Gear(0, 4050300000011L, 1001), new GatewayStandIn.Gear(1, 4050300000028L, 1002));
        DaliDevicePage page = scannedDaliPage();
        SiteRoleController details = openDetails(page, 0);
        DaliDevice device = details.device;
        DaliDevice other = unit.getDaliDevice().findActiveDevice(1);
        // The "Change address" dialog answered with a free address, then with one in use.
        details.changeAddress(device, button(R.string.change_lamp_name), true, "5");
        app.run(3);
        assertEquals(5, gearWithSerial(1001).address);
        assertEquals(5, device.address);
        details.changeAddress(device, button(R.string.change_lamp_name), true, "1");
        app.run(3);
        assertEquals(1, gearWithSerial(1001).address);
        assertEquals(5, gearWithSerial(1002).address);
        assertEquals(1, device.address);
        assertEquals(5, other.address);
    }

    @Test
    public void addsADeviceToAGroupAndRemovesIt() throws Exception {
        start(new GatewayStandIn.Gear(0, 4050300000011L, 1001));
        SiteRoleController details = openDetails(scannedDaliPage(), 0);
        DaliDevice device = details.device;
        // A first argument of 1 adds to the group and 0 removes from it. Group "4" sets bit 1 <<
        // 4, which is 16, on both the gear and the app's copy.
        details.changeGroup(1, device, button(R.string.help_lamps_group_select), true, "4");
        app.run(3);
        assertEquals(1 << 4, gateway.gear(0).groups);
        assertEquals(1 << 4, device.getGroups());
        details.changeGroup(0, device, button(R.string.help_lamps_group_remove), true, "4");
        app.run(3);
        assertEquals(0, gateway.gear(0).groups);
        assertEquals(0, device.getGroups());
    }

    @Test
    public void savesTheGatewaysDaliSettings() throws Exception {
        start(fixture("DALI Gateway", 1));
        // The unit's page, as a tap on a gateway unit opens it (RoleCheckCallback, gateway mode).
        LampPage page = (LampPage) Popover.newPopover(LampPage.class.getName(), null, null, null);
        UI.openPage(page, "UnitPage", true, true);
        // Type 1 in the fixture is what makes this unit's page show the gateway parameter rows
        // clicked below.
        page.configure(unit, 4, null);
        app.run(1);
        page.onClick(page.getView().findViewById(R.id.gateway_parameters_auto_addressing));
        page.onClick(page.getView().findViewById(R.id.gateway_parameters_auto_grouping));
        page.onClick(page.getView().findViewById(R.id.gateway_parameters_export_cct_control));
        page.onClick(page.getView().findViewById(R.id.gateway_parameters_control_priority));
        app.run(1);
        // The priority picker's choice "Automation (max)", then back to the unit's page, which saves.
        new app.pages.PrioritySelectListener(page, unit.getDaliGateway())
                .onSelected(java.util.Collections.singletonList(new app.control.ParameterOption("max", "14")));
        app.casa.onBackPressed();
        app.run(3);
        // The Registry is cleared and a new Launcher reads the network back, so the asserts see
        // saved values rather than in-memory ones.
        Registry.getInstance().clear();
        Launcher next = new Launcher();
        app.dali.device.GatewayDevice saved = next.casa.domain.findNetwork(network.uuid).units.get(0).getDaliGateway();
        assertTrue(saved.autoAddressing);
        assertTrue(saved.autoGrouping);
        assertEquals(14, saved.getControlPriority().value);
        assertTrue(saved.isFlag7());
    }

    @Test
    public void statusScanFindsUnaddressedGearAndStopsAtAFramingError() throws Exception {
        // There are two gears at address 1 and two with no short address (255). The two at 1 both
        // answer QUERY STATUS there, which the gateway reports as a framing error.
        start(new GatewayStandIn.Gear(0, 4050300000011L, 1001), new GatewayStandIn.Gear(1, 4050300000028L, 1002),
                new GatewayStandIn.Gear(1, 4050300000035L, 1003), new GatewayStandIn.Gear(255, 4050300000042L, 1004),
                new GatewayStandIn.Gear(255, 4050300000059L, 1005));
        DaliDevicePage page = openDaliPage();
        // Two answers at once to FD FF still tell of gear without a short address; two at A1 are
        // a framing error: retried, then the device is offline and the scan ends there.
        assertTrue(app.runUntil(60, () -> page.scanner.state == 7));
        DaliBus bus = unit.getDaliDevice();
        assertEquals(Boolean.TRUE, bus.getValue("unaddressed_gear"));
        assertNotNull(bus.findActiveDevice(0).status);
        DaliDevice clash = bus.devicesByKey.get(DaliDevice.keyFor(1));
        assertTrue(clash.isOffline());
        assertEquals(null, clash.status);
        // Builds the QUERY STATUS frame for short address 1 in the gateway's address << 8 | opcode
        // form. More than one such frame shows the query was retried.
        int queryA1 = (Loader.addressCode(1) & 0xff) << 8 | 0x90;
        assertTrue(gateway.frames.stream().filter(f -> f == queryA1).count() > 1);
    }

    @Test
    public void aBankShorterThanAskedKeepsWhatItHolds() throws Exception {
        // Cuts bank 1 to 40 locations with a size byte of 39. The CCT at locations 33 and 34 still
        // lies inside, and the empty model writes nothing at 60.
        GatewayStandIn.Gear gear = luminaire(new GatewayStandIn.Gear(0, 4050300000011L, 1001), 23, 12, 350, 4200, 82, 3000, "");
        byte[] shortBank = java.util.Arrays.copyOf(gear.banks.get(1), 40);
        shortBank[0] = 39;
        gear.banks.put(1, shortBank);
        start(gear);
        // The scan reads bank 1 as long as its size byte says and takes the fields inside it; the
        // details page asks for 120 bytes, gets no answer past the end and keeps the bank it has.
        DaliDevice device = refreshDetails(scannedDaliPage(), 0, null);
        assertEquals(3000, device.getDouble("CCT"), 0);
        // The bank keeps its 40 locations because reads past location 39 get 0x100, meaning no
        // answer.
        assertEquals(40, device.getMemoryBank(1).length);
    }

    @Test
    public void readsDiagnosticsAndVendorCounters() throws Exception {
        // Gear 0 carries the diagnostics banks, and gear 1 carries the vendor banks with a
        // different GTIN.
        start(diagnostics(new GatewayStandIn.Gear(0, 4050300000011L, 1001)),
                vendor(new GatewayStandIn.Gear(1, 8718696000017L, 1002), "Xitanium 40W"));
        DaliDevicePage page = scannedDaliPage();
        DaliDevice gear = refreshDetails(page, 0, "lamp_temperature");
        assertEquals(7200, gear.getDouble("operating_time"), 0);
        assertEquals(12, gear.getDouble("system_starts"), 0);
        assertEquals(230, gear.getDouble("input_voltage"), 0.01);
        assertEquals(35, gear.getDouble("temperature"), 0);
        assertEquals(1, gear.getDouble("failure_status"), 0);
        assertEquals(2, gear.getDouble("failure_count"), 0);
        assertEquals(9, gear.getDouble("lamp_starts"), 0);
        assertEquals(3600, gear.getDouble("lamp_time"), 0);
        assertEquals(42, gear.getDouble("output_voltage"), 0.01);
        assertEquals(45, gear.getDouble("lamp_temperature"), 0);
        // Closes gear 0's details before gear 1's are opened from the same page.
        app.casa.onBackPressed();
        app.run(1);
        DaliDevice sr = refreshDetails(page, 1, "operating_time");
        assertEquals("Xitanium 40W", sr.model.trim());
        assertEquals(5000, sr.getDouble("energy_total"), 0);
        assertEquals(2.5, sr.getDouble("energy_rst"), 0);
        assertEquals(25.5, sr.getDouble("output_power"), 0.01);
        assertEquals(0.11, sr.getDouble("input_current"), 0.001);
        assertEquals(44, sr.getDouble("system_starts"), 0);
        assertEquals(1000 * 3600, sr.getDouble("operating_time"), 0);
    }
}
