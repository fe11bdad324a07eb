/*
 * Opens the nearby-devices page of a Launcher while lamps advertise on its Bluetooth adapter, then
 * drives the page through view clicks. It checks the device list, the sort toggle in the action
 * bar and the per-device menu. Lamps are created by lamp and rows are opened by menuEntry. Each
 * test reads the page's deviceList after app.run has let the UI settle. The second test also gives
 * the Launcher a CloudServer with profile fixtures, so that the device menu can offer a lamp's
 * variants.
 */
package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.control.UnitAddress;
import app.core.bluetooth.Device;
import standin.CloudServer;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/** Nearby devices (DevicePage) from the start, with unpaired lamp stand-ins advertising. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyDevicesTest {

    /**
     * Builds an advertising lamp: name and rssi are assigned before advertise is called, and the
     * lamp is returned so that a test can compare its address later.
     */
    static LampStandIn lamp(Launcher app, String address, String name, int rssi) throws Exception {
        LampStandIn lamp = new LampStandIn(address);
        lamp.name = name;
        lamp.rssi = rssi;
        lamp.advertise(app.adapter());
        return lamp;
    }

    /** Taps the device's row and then the entry of its menu ("DeviceMenu"). */
    static void menuEntry(Launcher app, DevicePage page, int row, int entry) throws InterruptedException {
        // getChildAt counts visible children, so the row must be on screen. The click opens the
        // dialog tagged DeviceMenu, and app.run(1) lets it appear before the lookup. Menu entries
        // use their string resource id as their view id, which is how entry is found.
        page.lampList.performItemClick(page.lampList.getChildAt(row), row, 0);
        app.run(1);
        MenuDialog menu = (MenuDialog) app.casa.getSupportFragmentManager().findFragmentByTag("DeviceMenu");
        menu.content.findViewById(entry).performClick();
        app.run(2);
    }

    static String name(DevicePage page, int index) {
        return page.deviceList.get(index).name();
    }

    @Test
    public void nearbyDevicesAreSortedBySignalAndOneIsIgnoredAndOneDiagnosed() throws Exception {
        Launcher app = new Launcher();
        app.casa.domain.developerMode = true;
        lamp(app, "C0:FF:EE:00:01:01", "Alpha", -80);
        LampStandIn beta = lamp(app, "C0:FF:EE:00:01:02", "Beta", -40);
        DevicePage page = app.openNearbyDevices();
        // Alpha is first at the start even though its rssi of -80 is weaker than Beta's -40, so
        // the default order is not by signal.
        assertEquals(2, page.deviceList.size());
        assertEquals("Alpha", name(page, 0));
        // The action bar's "config" button orders by signal, strongest first; "list" goes back.
        View sort = app.casa.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRightFirstImage);
        assertEquals("config", sort.getTag());
        sort.performClick();
        app.run(2);
        assertEquals("Beta", name(page, 0));
        assertEquals("Alpha", name(page, 1));
        app.screenshot("nearby-1-by-signal");
        assertEquals("list", sort.getTag());

        // The device is taken before it is ignored. The diagnostics step then still finds Beta at
        // row 0, as the final address check confirms.
        Device device = page.deviceList.get(0);
        menuEntry(app, page, 0, R.string.btn_ignore);
        assertTrue(app.casa.domain.isIgnored(device));

        menuEntry(app, page, 0, R.string.feedback_diagnostics);
        DeviceInfoFragment info = (DeviceInfoFragment) app.casa.getSupportFragmentManager().findFragmentByTag("InfoPage");
        app.screenshot("nearby-2-diagnostics");
        assertEquals(UnitAddress.parse(beta.address), info.device.getAddress2());
    }

    @Test
    public void nearbyLampOffersItsProfiles() throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.fixtures.put("101", new JSONObject("{\"name\":\"Lamp\",\"model\":\"L-101\",\"variantIds\":[102]}"));
        cloud.fixtures.put("102", new JSONObject("{\"name\":\"Lamp warm\",\"model\":\"L-102\"}"));
        Launcher app = new Launcher(cloud);
        lamp(app, "C0:FF:EE:00:01:03", "Lamp", -50);
        DevicePage page = app.openNearbyDevices();
        // The menu is opened only after fixture 101 and its model have reached the device.
        app.runUntil(5, () -> page.deviceList.get(0).getFixture() != null && page.deviceList.get(0).getFixture().model != null);
        menuEntry(app, page, 0, R.string.btn_changeProfile);
        AppearancePage profiles = (AppearancePage) app.casa.getSupportFragmentManager().findFragmentByTag("AppearanceSelectionPage");
        app.screenshot("nearby-3-profiles");
        // Fixture 101 lists one variant, 102, so the profile list holds exactly that item, and the
        // page's first container draws one row.
        assertEquals(1, profiles.items.size());
        assertEquals(102, profiles.items.get(0).id);
        assertEquals(1, ((ViewGroup) ((ViewGroup) profiles.getView()).getChildAt(0)).getChildCount());
    }
}
