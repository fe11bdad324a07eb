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

import app.control.Network2;
import app.control.Unit;
import app.dali.device.DaliBus;
import app.dali.device.DaliDevice;
import app.pages.DaliDevicePage;
import app.pages.LampPage;
import app.pages.Popover;
import app.util.Log2;
import app.util.UiUtils;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Launcher;

/** DALI jobs from the start: a saved network with a DALI unit, its gateway stand-in nearby. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DaliJobsTest {
    static final int DALI_FIXTURE = 200001;

    Launcher app;
    Network2 network;
    Unit unit;
    GatewayStandIn gateway;

    /** The main tabs of a saved network with one DALI unit, whose gateway advertises nearby. */
    void start(GatewayStandIn.Gear... gears) throws Exception {
        if (System.getProperty("dali.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.FileOutputStream(System.getProperty("dali.log")));
            Log2.enabled = true;
        }
        app = Launcher.startWithSavedNetwork(network -> {
            UiUtils.writeJson(new File(new File(network.domain.getDataDir(), "fixtures"), DALI_FIXTURE + ".plist"),
                    fixture("DALI Bridge"));
            network.addUnitFromAddress("DALI BridgeID12345678OOBk1", 0, null, false);
        });
        network = app.casa.domain.currentNetwork;
        unit = network.units.get(0);
        gateway = new GatewayStandIn(unit.address.toString());
        gateway.networkId = Long.parseLong(network.uuid, 16);
        gateway.unitId = unit.deviceId;
        gateway.fixtureId = 0;
        gateway.state = new byte[] {1};
        for (GatewayStandIn.Gear gear : gears) {
            gateway.gears.add(gear);
        }
        gateway.advertise(app.adapter());
        app.runUntil(20, () -> unit.online && BluetoothConnector.isConnected(unit.device));
        assertTrue(unit.online);
        assertTrue(unit.device instanceof app.bluetooth.device.BtDevice);
    }

    static JSONObject fixture(String model) {
        try {
            return new JSONObject().put("name", model).put("model", model).put("type", 0);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unit's DALI page, as LampPage's details button opens it. */
    DaliDevicePage openDaliPage() throws InterruptedException {
        DaliDevicePage page = (DaliDevicePage) Popover.newPopover(DaliDevicePage.class.getName(), null, null, null);
        UI.openPage(page, "DiagnosticsPage", true, true);
        page.setDevice(unit.getDevice());
        page.unit = unit;
        page.title = unit.name();
        app.run(1);
        return page;
    }

    @Test
    public void listsTheDaliDevicesOnTheBusWithTheirStatus() throws Exception {
        start(new GatewayStandIn.Gear(0, 4050300000011L, 1001), new GatewayStandIn.Gear(1, 4050300000028L, 1002));
        gateway.gear(1).status = 0x02;
        DaliDevicePage page = openDaliPage();
        DaliBus bus = unit.getDaliDevice();
        assertNotNull(bus);
        app.runUntil(60, () -> page.scanner != null && page.scanner.state == 5);
        app.screenshot("dali-1-devices");
        assertEquals(2, bus.listActiveDevices().size());
        DaliDevice first = bus.listActiveDevices().get(0);
        assertEquals(1001, first.getSerial());
        assertEquals(2, bus.listActiveDevices().get(1).getStatus());
    }
}
