/*
 * Drives the gateway pages from the More tab under Robolectric, on a tall screen and with native
 * graphics for screenshots. Most tests start through startNearLamp. It saves a network, makes a
 * LampStandIn advertise that network's id, and waits until the network's controller has picked the
 * lamp as its Bluetooth gateway. The static lamp field keeps that object for later re-advertising.
 * The row(), confirm() and enterPassword() helpers find list rows by exact text and work the
 * latest dialog. Dedicated gateway tests seed app.cloud.gateways with JSON from rigadoGateway and
 * read the server's copy back through GatewayStatusReader.
 */
package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.control.NetworkType;
import app.control.Unit;
import app.control.Weekday;
import app.core.bluetooth.Device;
import app.gateway.hue.GatewayState;
import app.pages.DevicePage;
import app.pages.DeviceViewHolder;
import app.pages.GatewayListFragment;
import app.pages.GatewayListFragment2;
import app.pages.GatewayPage;
import app.pages.GatewayPage2;
import app.pages.GatewaySelectionPage;
import app.pages.GatewaySetupFragment;
import app.pages.HueGatewayPage;
import app.pages.IntervalPickerPage;
import app.pages.MenuDialog;
import app.pages.NetworkMonitor;
import app.pages.ProfileScreen;
import app.util.UiUtils;
import standin.HueBridge;
import veldenia.ambi.barcodereader.barcode.GatewayBarcodeActivity;
import veldenia.ambi.gateway.bluetooth.LampStandIn;
import veldenia.core.gcm.TokenListener;
import veldenia.sylvania.R;

/**
 * Gateway jobs from the start: the More tab of a saved network whose lamp is in reach (the
 * network's Bluetooth link, which the gateway pages' role requests go through), then "Gateways".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class GatewayJobsTest {

    /** The lamp of the network started last. */
    static LampStandIn lamp;

    /** The saved network's lamp advertises; the network's Bluetooth link picks it. */
    private static Launcher startNearLamp() throws Exception {
        return startNearLamp(network -> { });
    }

    private static Launcher startNearLamp(java.util.function.Consumer<Network2> prepare) throws Exception {
        // The consumer adjusts the network before it is saved.
        Launcher app = Launcher.startWithSavedNetwork(prepare);
        Network2 network = app.casa.domain.currentNetwork;
        // The lamp has a fixed Bluetooth address; the static field is replaced on every start.
        lamp = new LampStandIn("C0:FF:EE:00:01:01");
        // The lamp advertises the network's uuid parsed as a hexadecimal long, so the uuid must be
        // hex digits that fit in a long, or parseLong throws. For example, "0123456789ab" gives
        // 0x0123456789AB.
        lamp.networkId = Long.parseLong(network.uuid, 16);
        lamp.unitId = 1;
        lamp.advertise(app.adapter());
        // Waits until the network's controller has taken the lamp as its gateway, the link the
        // role requests go through.
        assertTrue(app.runUntil(10, () -> network.controller.gateway != null));
        return app;
    }

    private static Fragment page(Launcher app, String tag) {
        return app.casa.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The row of a gateway list that shows the given text. */
    static View row(Fragment page, String text) {
        // Rows set from a background callback are laid out on the next frame.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView list = page.getView().findViewById(R.id.gateway_list);
        // A RecyclerView's children are only the rows it has laid out, so a row off screen is not
        // found; the tall screen in the class's Config leaves room for the lists used here.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // No laid-out row shows the text, so the test fails with that text named.
        throw new AssertionError("no row " + text);
    }

    private static boolean shows(View view, String text) {
        // Matches a TextView's whole text exactly, not a substring. Groups are then searched
        // depth-first, and the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** More tab, "Gateways", then the cloud gateway row: the network's gateway settings. */
    private static GatewayPage openGatewaySettings(Launcher app) throws Exception {
        app.openTab(6021);
        app.casa.findViewById(R.id.more_gateways).performClick();
        app.run(1);
        Fragment list = page(app, "GatewayListPage");
        // String.valueOf prints the fragment found, or "null", when it is not of the expected
        // kind.
        assertTrue(String.valueOf(list), list instanceof GatewayListFragment2);
        // In this list, "Gateway" is the cloud gateway's row; clicking it opens the network's
        // settings.
        row(list, "Gateway").performClick();
        app.run(1);
        Fragment settings = page(app, "GatewayPage");
        assertTrue(String.valueOf(settings), settings instanceof GatewayPage);
        return (GatewayPage) settings;
    }

    @Test
    public void openTheGatewaySettingsOfANetwork() throws Exception {
        Launcher app = startNearLamp();
        GatewayPage settings = openGatewaySettings(app);
        app.screenshot("gateway-1-settings");
        // The page's domain field holds the current network.
        assertEquals(app.casa.domain.currentNetwork, settings.domain);
        assertNotNull(row(settings, "Disabled"));
        assertNotNull(row(settings, "Task interval"));
    }

    /** The gateway settings' Gateway row opens the choice of gateway mode. */
    private static GatewaySelectionPage chooseMode(Launcher app, GatewayPage settings) throws Exception {
        // Inside the settings page, "Gateway" is the mode row.
        row(settings, "Gateway").performClick();
        app.run(1);
        Fragment page = page(app, "GatewaySelectionPage");
        assertTrue(String.valueOf(page), page instanceof GatewaySelectionPage);
        return (GatewaySelectionPage) page;
    }

    private static void confirm(Launcher app) throws Exception {
        // Always the most recent dialog, so the dialog a caller means must be the last one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(1);
    }

    @Test
    public void takeOverTheGatewayFromAnotherDeviceThenRemoveIt() throws Exception {
        Launcher app = startNearLamp();
        // Firebase hands the app its push token, which names this device as a gateway.
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-1"));
        Network2 network = app.casa.domain.currentNetwork;
        // The network came from the cloud with a tablet as its gateway.
        network.token = "fcm-token-of-the-tablet";
        network.gatewayName = "Kitchen tablet";
        // In these tests, access level 1 goes with no gateway, 2 with another device, 3 with this
        // device and 4 with a dedicated gateway.
        assertEquals(2, network.getAccessLevel());
        GatewayPage settings = openGatewaySettings(app);
        assertNotNull(row(settings, "Enabled on Kitchen tablet"));
        GatewaySelectionPage modes = chooseMode(app, settings);
        assertNotNull(row(modes, "Other device"));
        // Picking "This device" asks for confirmation. confirm() accepts it, and the token becomes
        // this device's own.
        row(modes, "This device").performClick();
        app.run(1);
        confirm(app);
        assertEquals("fcm-token-1", network.token);
        assertEquals(3, network.getAccessLevel());
        app.screenshot("gateway-2-this-device");
        assertNotNull(row(settings, "This device"));

        // Disabled removes the token and drops the level back to 1.
        row(chooseMode(app, settings), "Disabled").performClick();
        app.run(1);
        confirm(app);
        assertEquals(null, network.token);
        assertEquals(1, network.getAccessLevel());
        assertNotNull(row(settings, "Disabled"));
    }

    private static void enterInDialog(Launcher app, String text) throws Exception {
        // The dialog's text field has the id scene_name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.scene_name)).setText(text);
        confirm(app);
    }

    private static void toggle(Fragment page, String label) {
        View row = row(page, label);
        CompoundButton button = row.findViewById(R.id.switch_button);
        // Setting the opposite state fires the switch's change listener, as a tap would.
        button.setChecked(!button.isChecked());
    }

    @Test
    public void notificationsExternalGatewayLoggingAndTaskInterval() throws Exception {
        Launcher app = startNearLamp();
        // Set before the page opens, so the page is built with the external gateway option on.
        app.casa.domain.externalGatewayEnabled = true;
        // A finished Task hands the push token to the listener, so the app knows its own token.
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-2"));
        Network2 network = app.casa.domain.currentNetwork;
        network.email = "owner@example.com";
        GatewayPage settings = openGatewaySettings(app);
        // The options below belong to this device's gateway, so that mode is chosen first.
        row(chooseMode(app, settings), "This device").performClick();
        app.run(1);

        toggle(settings, "Notifications");
        assertTrue(network.notify);
        toggle(settings, "External gateway");
        assertTrue(network.externalBridgeEnabled);
        // The change reaches both the network and its controller.
        assertTrue(network.controller.externalBridgeEnabled);

        row(settings, "Gateway connection").performClick();
        app.run(1);
        // The connection row's dialog takes the bridge URL, and the row then shows it.
        enterInDialog(app, "https://bridge.example.com/api");
        app.run(1);
        assertEquals("https://bridge.example.com/api", network.externalBridgeURL);
        assertNotNull(row(settings, "https://bridge.example.com/api"));
        toggle(settings, "Sensors");
        app.run(1);
        // Sensors makes the network open, and Extended data then makes it closed.
        assertTrue(network.isOpen());
        toggle(settings, "Extended data");
        app.run(1);
        assertTrue(network.isClosed());

        row(settings, "Task interval").performClick();
        app.run(1);
        IntervalPickerPage picker = (IntervalPickerPage) page(app, "IntervalPickerPage");
        // 2 hours 30 minutes: gwT1 is kept in minutes, 2 × 60 + 30 = 150, and the row shows 2:30.
        picker.hourPicker.setValue(2);
        picker.minutePicker.setValue(30);
        // The done button is found by tag among the window's views.
        picker.onClick(app.casa.getWindow().getDecorView().findViewWithTag("done"));
        app.run(1);
        app.screenshot("gateway-3-options");
        assertEquals(150, network.gwT1);
        assertNotNull(row(settings, "2:30"));
    }

    /** A Rigado gateway's status as the Rigado API keeps it, configured for the given network. */
    static JSONObject rigadoGateway(String serial, String networkUuid) throws Exception {
        // APP_SET lists the networks the gateway serves, here one given by uuid, and its reboot
        // settings: off, with a schedule string.
        JSONObject appSet = new JSONObject().put("type", "APP_SET").put("settings", new JSONObject().put("veldenia",
                new JSONObject().put("networks", new JSONArray().put(new JSONObject().put("uuid", networkUuid).put("name", "Other")))
                        .put("settings", new JSONObject().put("rebootEnabled", false).put("rebootSchedule", "0 0 23 ? * SUN"))));
        JSONObject time = new JSONObject().put("type", "TIME").put("settings", new JSONObject()
                .put("ntp", new JSONObject().put("server", "pool.ntp.org")).put("zone", "UTC"));
        JSONObject office = new JSONObject()
                .put("connection", new JSONObject().put("type", "802-11-wireless").put("id", "Wireless connection 1").put("interface-name", "wlan0"))
                .put("802-11-wireless", new JSONObject().put("ssid", "Office").put("security", "802-11-wireless-security"))
                .put("802-11-wireless-security", new JSONObject().put("key-mgmt", "wpa-psk").put("psk", "office-key"));
        // The NETWORK configuration holds one Wi-Fi connection to Office with its key, plus
        // loopback; the Wi-Fi test expects Office not to be offered again.
        JSONObject wifi = new JSONObject().put("type", "NETWORK").put("settings", new JSONObject()
                .put("connections", new JSONObject().put("Wireless connection 1", office)
                        .put("lo", new JSONObject().put("connection", new JSONObject().put("type", "loopback").put("id", "lo")))));
        // The status holds alive, the metrics with the serial, and an app version of 2.1.0 that
        // the status page reads.
        return new JSONObject().put("alive", true)
                .put("lastMetrics", new JSONObject().put("serial", serial)
                        .put("interfaces", new JSONArray().put(new JSONObject().put("interface", "wlan0").put("rssi", -55)))
                        .put("cpu", new JSONObject().put("percent", 12))
                        .put("disk", new JSONObject().put("used", 100).put("available", 900))
                        .put("memory", new JSONObject().put("free", 50).put("total", 256)))
                .put("appsStatus", new JSONArray().put(new JSONObject().put("name", "veldenia").put("version", "2.1.0")))
                .put("interfaces", new JSONArray().put(new JSONObject().put("name", "wlan0").put("interfaceType", "wi-fi").put("ssid", "Office")))
                .put("connections", new JSONArray().put(new JSONObject().put("interface", "wlan0").put("active", true)))
                .put("configurations", new JSONObject().put("configurations", new JSONArray().put(appSet).put(time).put(wifi)));
    }

    /** The camera reads the code: the scanner activity the app started answers it, as its result. */
    static void scanBarcode(Launcher app, String code) throws Exception {
        // Needs the app to have started the scanner for a result; getNextStartedActivityForResult
        // takes that request off the queue.
        ShadowActivity casa = shadowOf(app.casa);
        ShadowActivity.IntentForResult started = casa.getNextStartedActivityForResult();
        assertEquals(GatewayBarcodeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is built from the app's intent plus EXTRA_CODE, then created. Its result
        // code and intent are handed back to the app as the activity result.
        Activity scanner = Robolectric.buildActivity(GatewayBarcodeActivity.class,
                new Intent(started.intent).putExtra(GatewayBarcodeActivity.EXTRA_CODE, code)).create().get();
        casa.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static View actionBarButton(Launcher app, String tag) {
        // Action bar buttons are found by tag anywhere in the window.
        return app.casa.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** A protected extended network, synced to the cloud, near its lamp; its dedicated gateway page. */
    private static GatewaySetupFragment openDedicatedGateway(Launcher[] started) throws Exception {
        // An extended-grade, protected network with a manager password. It is synced so it has a
        // networkId before the dedicated gateway page opens.
        Launcher app = startNearLamp(network -> {
            network.grade = FirmwareGrade.FirmwareGradeExtended;
            network.name = "Home";
            network.managerPassword = "manage";
            network.setNetworkType(NetworkType.NetworkTypeProtected);
        });
        started[0] = app;
        Network2 network = app.casa.domain.currentNetwork;
        network.synchronize(null);
        assertTrue(app.runUntil(10, () -> network.networkId != null && !network.isSyncing()));
        GatewayPage settings = openGatewaySettings(app);
        row(chooseMode(app, settings), "Veldenia gateway").performClick();
        app.run(1);
        Fragment page = page(app, "RigadoPage");
        assertTrue(String.valueOf(page), page instanceof GatewaySetupFragment);
        return (GatewaySetupFragment) page;
    }

    @Test
    public void dedicatedGatewayScannedReplacedAndConfigured() throws Exception {
        Launcher[] started = new Launcher[1];
        GatewaySetupFragment setup = openDedicatedGateway(started);
        Launcher app = started[0];
        Network2 network = app.casa.domain.currentNetwork;
        // The gateway is configured for a different network uuid, so the page must show it as
        // already configured.
        app.cloud.gateways.put("C0300A1930-0042", rigadoGateway("C0300A1930-0042", "0123456789ab"));
        // The empty list's action starts the scan, which scanBarcode answers.
        setup.getView().findViewById(R.id.empty_list_action).performClick();
        scanBarcode(app, "C0300A1930-0042");
        // State 2 is reached when the scanned gateway belongs to another network.
        assertTrue(app.runUntil(10, () -> setup.state == 2));
        app.run(1);
        app.screenshot("gateway-4-other-network");
        assertNotNull(row(setup, "C0300A1930-0042"));
        assertNotNull(row(setup, "Already configured"));

        // Edit, once confirmed, moves to state 3. Done then asks for the manager password, and
        // state 1 means the gateway now serves this network.
        setup.onClick(actionBarButton(app, "edit"));
        app.run(1);
        confirm(app);
        assertEquals(3, setup.state);
        setup.onClick(actionBarButton(app, "done"));
        app.run(1);
        enterPassword(app, "manage");
        assertTrue(app.runUntil(15, () -> setup.state == 1));
        app.screenshot("gateway-5-configured");
        // The token ends with the scanned serial, and the access level becomes 4.
        assertEquals("Rigado/Cascade-500-W/0/C0300A1930-0042", network.token);
        assertEquals(4, network.getAccessLevel());
        JSONArray configurations = app.cloud.gateways.get("C0300A1930-0042").getJSONObject("configurations").getJSONArray("configurations");
        // The server's gateway configuration now contains this network's uuid.
        assertTrue(configurations.toString(), configurations.toString().contains(network.uuid));
    }

    private static void enterPassword(Launcher app, String password) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        confirm(app);
    }

    /** A network whose dedicated gateway GW-7 runs it; the gateway's page, its status read. */
    private static GatewaySetupFragment openRunningGateway(Launcher app) throws Exception {
        Network2 network = app.casa.domain.currentNetwork;
        // Seeded with this network's uuid, so the gateway is found running it.
        app.cloud.gateways.put("GW-7", rigadoGateway("GW-7", network.uuid));
        GatewayPage settings = openGatewaySettings(app);
        // The token set at start shows as the current mode.
        assertNotNull(row(settings, "Veldenia gateway"));
        row(chooseMode(app, settings), "Veldenia gateway").performClick();
        app.run(1);
        GatewaySetupFragment setup = (GatewaySetupFragment) page(app, "RigadoPage");
        // State 1: the gateway's status has been read.
        assertTrue(app.runUntil(10, () -> setup.state == 1));
        app.run(1);
        return setup;
    }

    private static Launcher startWithRunningGateway() throws Exception {
        return startNearLamp(network -> {
            network.grade = FirmwareGrade.FirmwareGradeExtended;
            // The token's last part, GW-7, is the key openRunningGateway seeds the server with.
            network.token = "Rigado/Cascade-500/0/GW-7";
            network.gatewayName = "Placeholder";
        });
    }

    @Test
    public void dedicatedGatewayStatusAndItsWifiNetworks() throws Exception {
        Launcher app = startWithRunningGateway();
        // The Wi-Fi and location permissions are granted before the page scans.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = app.casa.wifiManager;
        wifi.setWifiEnabled(true);
        // Two nearby networks; Office is already on the gateway.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("Guest", "00:00:00:00:00:02", "[WPA2-PSK]", -60, 2437)));
        GatewaySetupFragment setup = openRunningGateway(app);
        app.screenshot("gateway-6-status");
        assertNotNull(row(setup, "GW-7"));
        // 2.1.0 is the app version in the seeded status.
        assertEquals("2.1.0", setup.networkConfig.version);

        row(setup, "Wi-Fi").performClick();
        app.run(2);
        NetworkMonitor wifiPage = (NetworkMonitor) page(app, "RigadoWiFiPage");
        // STATE_RESULTS: the scan was read.
        assertEquals(NetworkMonitor.STATE_RESULTS, wifiPage.state);
        app.screenshot("gateway-7-wifi");
        assertNotNull(row(wifiPage, "Office"));
        // Office is already on the gateway: only Guest is offered among the networks nearby.
        assertEquals(1, wifiPage.scanResults.size());
        row(wifiPage, "Guest").performClick();
        app.run(1);
        // A 9-character key, enough for WPA-PSK; the wait below lasts until the gateway's status
        // lists Guest with this key.
        enterPassword(app, "guest-key");
        assertTrue(app.runUntil(10, () -> wifiPage.state == NetworkMonitor.STATE_RESULTS
                && wifiPage.gatewayStatus.findWifi("Guest").isPresent()));
        assertEquals("guest-key", wifiPage.gatewayStatus.findWifi("Guest").get().psk);
        // Guest is on the gateway now, so no nearby network is left to offer.
        assertTrue(wifiPage.scanResults.isEmpty());
    }

    @Test
    public void wifiOffOnThePhoneOpensItsWifiPanelAndTheScanFollowsTheConnection() throws Exception {
        Launcher app = startWithRunningGateway();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // With the phone's Wi-Fi off, the page shows STATE_WIFI_OFF and an action row.
        app.casa.wifiManager.setWifiEnabled(false);
        row(openRunningGateway(app), "Wi-Fi").performClick();
        app.run(2);
        NetworkMonitor wifiPage = (NetworkMonitor) page(app, "RigadoWiFiPage");
        assertEquals(NetworkMonitor.STATE_WIFI_OFF, wifiPage.state);
        row(wifiPage, app.casa.getString(R.string.rigado_wifi_error_action)).findViewById(R.id.empty_list_action).performClick();
        ShadowActivity.IntentForResult panel = shadowOf(app.casa).getNextStartedActivityForResult();
        // The action opens the system Wi-Fi panel for a result.
        assertEquals("android.settings.panel.action.WIFI", panel.intent.getAction());
        // The panel switches Wi-Fi on and closes; the phone's connection then brings the scan.
        app.casa.wifiManager.setWifiEnabled(true);
        shadowOf(app.casa).receiveResult(panel.intent, Activity.RESULT_OK, null);
        app.run(1);
        // A connectivity broadcast carrying a connected network info, built by PushJobsTest,
        // drives the rescan.
        app.casa.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, PushJobsTest.connection(true)));
        // Either state passes, since the scan may still be running when it is checked.
        assertTrue(app.runUntil(10, () -> wifiPage.state == NetworkMonitor.STATE_RESULTS
                || wifiPage.state == NetworkMonitor.STATE_SCANNING));
    }

    @Test
    public void dedicatedGatewayRefusesAShortWifiPasswordWhichIsAskedForAgain() throws Exception {
        Launcher app = startWithRunningGateway();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        app.casa.wifiManager.setWifiEnabled(true);
        shadowOf(app.casa.wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Guest", "00:00:00:00:00:02", "[WPA2-PSK]", -60, 2437)));
        row(openRunningGateway(app), "Wi-Fi").performClick();
        app.run(2);
        NetworkMonitor wifiPage = (NetworkMonitor) page(app, "RigadoWiFiPage");
        row(wifiPage, "Guest").performClick();
        app.run(1);
        // The password dialog is kept so the check below can tell a new dialog from it.
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        // WPA-PSK needs at least 8 characters: the gateway refuses the connection.
        enterPassword(app, "short");
        // A new dialog is showing, titled with the network's name, and asks again after the
        // refusal.
        assertTrue(app.runUntil(10, () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Wrong password", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Guest", title.getText().toString());
        // The refused key never reached the server's gateway.
        assertFalse(app.cloud.gateways.get("GW-7").toString().contains("short"));
    }

    @Test
    public void rebootScheduleEnabledPickedSavedAndReadBack() throws Exception {
        Launcher app = startWithRunningGateway();
        GatewaySetupFragment setup = openRunningGateway(app);
        row(setup, "Automatic reboot").performClick();
        app.run(1);
        ProfileScreen reboot = (ProfileScreen) page(app, "RigadoRebootPage");
        // pageState 1: the gateway's settings were read.
        assertTrue(app.runUntil(10, () -> reboot.pageState == 1));
        app.run(1);
        // The gateway came with its reboot off: no schedule yet.
        assertFalse(reboot.gateway.appSet.rebootEnabled);
        toggle(reboot, "Reboot automatically");
        app.run(1);
        View schedule = reboot.getView().findViewById(R.id.weekday_picker);
        assertNotNull(schedule);
        // Weekday buttons are found by their Weekday tags, and each click toggles its day.
        schedule.findViewWithTag(Weekday.TimeWeekdayMon).performClick();
        schedule.findViewWithTag(Weekday.TimeWeekdaySun).performClick();
        TimePicker time = reboot.getView().findViewById(R.id.time_picker);
        time.setHour(3);
        time.setMinute(30);
        app.screenshot("gateway-8-reboot-schedule");
        // The cron-style string follows the pickers: second 0, minute 30 and hour 3 from the 3:30
        // set above, with 1 as its day-of-week field.
        assertEquals("0 30 3 ? * 1", reboot.gateway.appSet.rebootSchedule);
        reboot.onClick(actionBarButton(app, "done"));
        app.run(2);

        // Read from the server's copy, through the veldenia settings of APP_SET.
        JSONObject stored = new GatewayStatusReader(app.cloud.gateways.get("GW-7")).settings();
        assertTrue(stored.getBoolean("rebootEnabled"));
        assertEquals("0 30 3 ? * 1", stored.getString("rebootSchedule"));
        // Read back: the page opened again shows the schedule the gateway keeps.
        row(setup, "Automatic reboot").performClick();
        app.run(1);
        ProfileScreen again = (ProfileScreen) page(app, "RigadoRebootPage");
        // A new page instance, so the values shown are read from the gateway again.
        assertTrue(again != reboot);
        assertTrue(app.runUntil(10, () -> again.pageState == 1));
        assertTrue(again.gateway.appSet.rebootEnabled);
        assertEquals("0 30 3 ? * 1", again.gateway.appSet.rebootSchedule);
        // Both pages hold equal gateway objects.
        assertEquals(reboot.gateway, again.gateway);
    }

    /** The veldenia settings of a gateway's APP_SET configuration, as the stand-in keeps it. */
    static final class GatewayStatusReader {
        final JSONObject gateway;

        GatewayStatusReader(JSONObject gateway) {
            this.gateway = gateway;
        }

        /**
         * Returns the settings object nested inside veldenia. In rigadoGateway it holds
         * rebootEnabled and rebootSchedule, while veldenia itself also holds the networks array.
         */
        JSONObject settings() throws Exception {
            return veldenia().getJSONObject("settings");
        }

        JSONObject veldenia() throws Exception {
            // The first configuration of type APP_SET wins; if there is none, the test fails.
            JSONArray configurations = gateway.getJSONObject("configurations").getJSONArray("configurations");
            for (int i = 0; i < configurations.length(); i++) {
                if ("APP_SET".equals(configurations.getJSONObject(i).getString("type"))) {
                    return configurations.getJSONObject(i).getJSONObject("settings").getJSONObject("veldenia");
                }
            }
            throw new AssertionError("no APP_SET");
        }
    }

    @Test
    public void hueBridgePairedAndNewLightsFound() throws Exception {
        // The bridge starts with one light paired and one in reach for the search to find.
        HueBridge bridge = new HueBridge();
        bridge.lights.add("Hue lamp 1");
        bridge.inReach.add("Hue lamp 2");
        Launcher app = startNearLamp();
        Network2 network = app.casa.domain.currentNetwork;
        // The app settings show gateways; the connector's discovery is pointed at the stand-in.
        app.casa.domain.gatewaysEnabled = true;
        // Discovery is pointed at the bridge's own URL and refreshed. The connector must list a
        // gateway before the page is opened.
        app.casa.hueConnector.configure(bridge.discoveryUrl());
        app.casa.hueConnector.refresh();
        assertTrue(app.runUntil(10, () -> !app.casa.hueConnector.getGateways().isEmpty()));
        app.openTab(6021);
        app.casa.findViewById(R.id.more_devices).performClick();
        app.run(2);
        DevicePage nearby = (DevicePage) page(app, "NearbyDevicesPage");
        // The first entry of the nearby page's gateway list is the bridge.
        nearby.onClick(nearby.gatewayList.getChildAt(0));
        app.run(1);
        MenuDialog menu = (MenuDialog) page(app, "GatewayMenu");
        // The menu's pair entry uses the string resource id btn_pairGateway as its view id.
        menu.content.findViewById(R.string.btn_pairGateway).performClick();
        app.run(1);
        HueGatewayPage hue = (HueGatewayPage) page(app, "HueGatewayPage");
        // The pairing targets the current network.
        assertEquals(network, hue.selection);

        // Without the link button pressed the bridge refuses.
        hue.onClick(actionBarButton(app, "pair"));
        assertTrue(app.runUntil(5, () -> hue.error != null));
        assertNull(network.hueUsername);
        // With the link button pressed, the second pair attempt succeeds.
        bridge.linkButton = true;
        hue.onClick(actionBarButton(app, "pair"));
        // busy must also be false, so the page's pairing work has ended.
        assertTrue(app.runUntil(5, () -> hue.gateway.state == GatewayState.GatewayPaired && !hue.busy));
        app.run(1);
        app.screenshot("gateway-9-hue-paired");
        // The username the network keeps is one the bridge accepted, and the network keeps the
        // bridge's MAC.
        assertTrue(bridge.users.contains(network.hueUsername));
        assertEquals(bridge.mac, network.hueMac);
        assertEquals(Arrays.asList("Hue lamp 1"), hue.lights);

        hue.onClick(actionBarButton(app, "findLights"));
        // The lights the search found show on the same page.
        assertTrue(app.runUntil(5, () -> hue.lights.size() == 2));
        assertNotNull(row(hue, "Hue lamp 2"));
        bridge.stop();
    }

    @Test
    public void dedicatedGatewayRemoved() throws Exception {
        Launcher app = startWithRunningGateway();
        Network2 network = app.casa.domain.currentNetwork;
        // Seeded for this network, so the gateway runs it before the removal.
        app.cloud.gateways.put("GW-7", rigadoGateway("GW-7", network.uuid));
        GatewayPage settings = openGatewaySettings(app);
        row(chooseMode(app, settings), "Disabled").performClick();
        app.run(1);
        confirm(app);
        // The token is cleared after the confirm; two more steps let the server's copy be updated.
        assertTrue(app.runUntil(10, () -> network.token == null));
        app.run(2);
        // The gateway got its app settings without the network, so it stops serving it.
        assertEquals(0, new GatewayStatusReader(app.cloud.gateways.get("GW-7")).veldenia().getJSONArray("networks").length());
        assertEquals(1, network.getAccessLevel());
        assertNotNull(row(settings, "Disabled"));
    }

    @Test
    public void gatewayModesOnTheListOfAnAppShowingGateways() throws Exception {
        Launcher app = startNearLamp();
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-3"));
        Network2 network = app.casa.domain.currentNetwork;
        // With the app settings showing gateways, More's Gateways lists the modes at once.
        app.casa.domain.gatewaysEnabled = true;
        app.openTab(6021);
        app.casa.findViewById(R.id.more_gateways).performClick();
        app.run(1);
        GatewayListFragment list = (GatewayListFragment) page(app, "GatewayListPage");
        assertEquals(1, list.selectedGateway);
        // "This device" opens its page (GatewayPage2), whose button, confirmed, makes this phone the gateway.
        row(list, "This device").performClick();
        // Polled until the page shown is a GatewayPage2.
        assertTrue(app.runUntil(10, () -> page(app, "GatewayPage") instanceof GatewayPage2));
        app.run(1);
        app.screenshot("gateway-11-this-device");
        // The current latest dialog is kept so the button's new dialog can be told apart from it.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        page(app, "GatewayPage").getView().findViewById(R.id.empty_list_action).performClick();
        assertTrue(app.runUntil(10, () -> ShadowDialog.getLatestDialog() != shown));
        confirm(app);
        // The page closes, and the access level and the list's selection both become 3.
        assertTrue(app.runUntil(10, () -> page(app, "GatewayPage") == null));
        assertTrue(app.runUntil(10, () -> network.getAccessLevel() == 3 && list.selectedGateway == 3));
        // The change reset the network's Bluetooth link, which the role check needs: it picks the
        // lamp again from its next advertisement.
        lamp.advertise(app.adapter());
        assertTrue(app.runUntil(10, () -> network.controller.gateway != null));
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        row(list, "Disabled").performClick();
        // The role check runs over the Bluetooth link before the confirm dialog shows.
        assertTrue(app.runUntil(10, () -> ShadowDialog.getLatestDialog() != before));
        confirm(app);
        assertTrue(app.runUntil(10, () -> network.getAccessLevel() == 1 && list.selectedGateway == 1));
    }

    @Test
    public void controllerGatewayUnitRemoved() throws Exception {
        Launcher app = Launcher.startWithSavedNetwork(network -> {
            // The network's one unit is a gateway controller (its fixture's type 1), in reach.
            UiUtils.writeJson(new File(new File(network.domain.getDataDir(), "fixtures"), "200001.plist"),
                    new JSONObject(java.util.Map.of("name", "Controller", "model", "Controller", "type", 1)));
            // The fixture file written just above goes into the data directory's fixtures folder
            // before this unit is added from its address.
            network.addUnitFromAddress("ControllerID12345678OOBk1", 0, null, false);
        });
        Network2 network = app.casa.domain.currentNetwork;
        Unit unit = network.units.get(0);
        // The lamp takes the unit's address and device id, so the app connects to it as that unit.
        lamp = new LampStandIn(unit.address.toString());
        lamp.networkId = Long.parseLong(network.uuid, 16);
        lamp.unitId = unit.deviceId;
        lamp.advertise(app.adapter());
        // Waits up to 20 for the unit's device to be connected.
        assertTrue(app.runUntil(20, () -> unit.device != null && unit.device.isConnected()));
        Device device = unit.device;
        app.openTab(6021);
        app.casa.findViewById(R.id.more_gateways).performClick();
        app.run(1);
        Fragment list = page(app, "GatewayListPage");
        app.screenshot("gateway-10-controller");
        RecyclerView rows = list.getView().findViewById(R.id.gateway_list);
        View controller = null;
        // Rows tagged with a DeviceViewHolder are device rows; the last one found is kept as the
        // controller.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTag() instanceof DeviceViewHolder) {
                controller = rows.getChildAt(i);
            }
        }
        assertNotNull(controller);
        // A long press, confirmed, asks for the admin role, disconnects the gateway and removes it.
        controller.performLongClick();
        app.run(1);
        confirm(app);
        assertTrue(app.runUntil(10, () -> network.units.isEmpty()));
        // The device is disconnected as part of the removal.
        assertFalse(device.isConnected());
        // The list shows the cloud section alone again (header, gateway row, footer).
        assertTrue(app.runUntil(5, () -> rows.getChildCount() == 3));
    }
}
