/*
 * Applies a cloud load result to the app's in-memory model. On success the domain is reset,
 * cleared and marked read-only, then rebuilt from the JSON payload: fixtures, networks, app
 * settings, the Bluetooth connector's device list and, when Hue is enabled, the Hue gateway list.
 * After that the UI is restarted and sent back to the splash screen. Order matters: fixtures and
 * networks are added before the device and gateway sections call domain lookups such as
 * getFixtureInfo and findNetwork. Any other result code only shows an error on the settings page.
 */
package app.pages;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConnectionState;
import app.bluetooth.device.gatt.GattDevice;
import app.cloud.request.ResultCode;
import app.control.AccessRole;
import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.control.Network2;
import app.control.NoOpCallback;
import app.control.Profile;
import app.control.UnitAddress;
import app.gateway.hue.GatewayState;
import app.gateway.hue.HueGateway;
import app.gateway.sync.SyncRequest;
import app.util.UiUtils;
import lighting.core.device.NetworkController;
import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoadResultRunnable implements Runnable {

    public final SettingsPage owner;
    public final ResultCode result;
    public final Object payload;

    public LoadResultRunnable(SettingsPage page, ResultCode result, Object payload) {
        owner = page;
        this.result = result;
        this.payload = payload;
    }

    @Override
    public final void run() {
        SettingsPage page = owner;
        ResultCode result = this.result;
        Object payload = this.payload;
        // Only ResultOk counts as success. The payload is then cast to JSONObject unchecked, so a
        // success result has to carry a JSON object or the cast throws.
        if (result == ResultCode.ResultOk) {
            JSONArray networks;
            JSONObject root = (JSONObject) payload;
            Casa casa = Casa.instance;
            Domain domain = casa.domain;
            // Reset, clear and the read-only flag all happen before anything from the payload is
            // added to the domain.
            domain.resetState();
            domain.clearData();
            domain.readOnly = true;
            // A missing "app" key makes optJSONObject return null. That null is passed both to
            // loadAppJson here and to applyAppSettings later.
            JSONObject profileJson = root.optJSONObject("app");
            domain.loadAppJson(profileJson);
            // Each array in the payload is optional: a missing key skips its whole section.
            // Entries that are not JSON objects are skipped one at a time.
            JSONArray fixtures = root.optJSONArray("fixtures");
            if (fixtures != null) {
                int count = fixtures.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject fixture = fixtures.optJSONObject(i);
                        if (fixture != null) {
                            Casa casa2 = domain.casa;
                            int id = fixture.optInt("id");
                            // A fixture takes its id from "id" (0 when absent, as optInt defaults)
                            // and is filled from the same JSON. It is marked loaded and added to
                            // the domain list before loadFixture runs with a callback that does
                            // nothing.
                            FixtureInfo info = new FixtureInfo(casa2, id);
                            info.applyJson(fixture);
                            info.status = FixtureStatus.FixtureStatusLoaded;
                            domain.fixtures.add(info);
                            domain.loadFixture(info, NoOpCallback.INSTANCE);
                        }
                    }
                }
            }
            networks = root.optJSONArray("networks");
            if (networks != null) {
                int count = networks.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject state = networks.optJSONObject(i);
                        if (state != null) {
                            // Each network is created by the domain and filled from its JSON. The
                            // admin role is set afterwards, so it overrides any role the state
                            // loading produced.
                            Network2 n = domain.createNetwork();
                            n.loadNetworkState(state);
                            n.role = AccessRole.RoleAdmin;
                            // The device description is read from "runtime", falling back to
                            // "gateway". If that object holds a "bluetooth" or a "hue" object, a
                            // SyncRequest is queued on the network's controller with the argument
                            // 2.
                            JSONObject deviceJson = state.optJSONObject("runtime");
                            if (deviceJson == null) {
                                deviceJson = state.optJSONObject("gateway");
                            }
                            NetworkController controller = n.controller;
                            if (deviceJson != null && (deviceJson.optJSONObject("bluetooth") != null
                                    || deviceJson.optJSONObject("hue") != null)) {
                                controller.putRequest(2, new SyncRequest(controller.owner));
                            }
                            domain.networks.add(n);
                        }
                    }
                }
            }
            domain.applyAppSettings(profileJson);
            // Sites are resolved only after every network has been added and the app settings
            // applied.
            Iterator it = domain.networks.iterator();
            while (it.hasNext()) {
                ((Network2) it.next()).resolveSite();
            }
            Profile p = domain.profile;
            if (p != null) {
                p.load();
            }
            // Device entries are rebuilt only when a Bluetooth connector exists, and reset runs
            // before any are added. Each object in "devices" becomes a GattDevice with its device
            // field set to null.
            BluetoothConnector bc = casa.bluetoothConnector;
            if (bc != null) {
                bc.reset();
                JSONArray bgs = root.optJSONArray("devices");
                if (bgs != null) {
                    int count = bgs.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            JSONObject device = bgs.optJSONObject(i);
                            if (device != null) {
                                List<BtDevice> devices = bc.devices;
                                BtDevice dw = new GattDevice(UnitAddress.of(device.optString("address", null)), bc);
                                dw.device = null;
                                dw.name = device.optString("name", null);
                                // The "type" value is not stored on the device; it is used below
                                // to look up fixture info through the domain.
                                int fixtureType = device.optInt("type");
                                dw.firmware = UiUtils.toFirmwareCode(device.opt("firmware"));
                                Object vendor = device.opt("vendorFirmware");
                                dw.vendorFirmware = UiUtils.toFirmwareCode(vendor);
                                dw.unitId = device.optInt("unitID");
                                // vendorID is narrowed to a byte, so only its low eight bits
                                // survive; for example 300 becomes 44.
                                dw.vendorId = (byte) device.optInt("vendorID");
                                dw.flags = device.optInt("flags");
                                dw.protocolVersion = device.optInt("protocolVersion");
                                int stateOrdinal = device.optInt("state");
                                ConnectionState connectionState;
                                // An out-of-range index such as -1 or STATES.length falls back to
                                // ConnectionClosed instead of throwing. A missing "state" reads as
                                // 0 and picks STATES[0].
                                if (stateOrdinal >= 0 && stateOrdinal < ConnectionState.STATES.length) {
                                    connectionState = ConnectionState.STATES[stateOrdinal];
                                } else {
                                    connectionState = ConnectionState.ConnectionClosed;
                                }
                                dw.state = connectionState;
                                dw.rssi = device.optInt("rssi");
                                dw.updateState = device.optInt("updateState");
                                dw.fixture = domain.getFixtureInfo(fixtureType);
                                // The UUID text is parsed only when "networkUUID" is present, but
                                // findNetwork still runs with a null id when it is absent. The
                                // unit is looked up by unitId only if a network was found.
                                String ndid = device.optString("networkUUID", null);
                                if (ndid != null) {
                                    dw.networkId = UiUtils.parseUuid(ndid, 16);
                                }
                                dw.network = domain.findNetwork(ndid);
                                Network2 n = dw.network;
                                if (n != null) {
                                    dw.unit = n.findUnitById(dw.unitId);
                                }
                                devices.add(dw);
                            }
                        }
                    }
                }
            }
            // Hue gateways are restored only when the Hue connector is enabled. The connector is
            // reset and refreshed, and its gateway list is emptied before entries are added. Each
            // change to that list here holds the list's lock.
            if (casa.hueConnector.isEnabled()) {
                HueConnector hc = casa.hueConnector;
                hc.resetState();
                hc.refresh();
                synchronized (hc.gateways) {
                    hc.gateways.clear();
                }
                JSONArray gateways = root.optJSONArray("hueGateways");
                if (gateways != null) {
                    int count = gateways.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            JSONObject gateway = gateways.optJSONObject(i);
                            if (gateway != null) {
                                String mac = gateway.optString("mac", null);
                                String baseURL = gateway.optString("baseURL", null);
                                HueGateway g = null;
                                // An entry is kept only when both "mac" and "baseURL" are present;
                                // otherwise g stays null and nothing is added.
                                if (mac != null && baseURL != null) {
                                    g = new HueGateway(hc, mac, baseURL);
                                    int stateOrdinal = gateway.optInt("status");
                                    GatewayState st;
                                    // As with device states, an out-of-range status index falls
                                    // back to GatewayResolving rather than throwing.
                                    if (stateOrdinal >= 0 && stateOrdinal < GatewayState.STATES.length) {
                                        st = GatewayState.STATES[stateOrdinal];
                                    } else {
                                        st = GatewayState.GatewayResolving;
                                    }
                                    g.state = st;
                                    g.failCount = gateway.optInt("failCount");
                                    g.lastError = gateway.optString("lastError", null);
                                    // A true "supportsDirectLights" sets the path to "/lights"; a
                                    // false or missing flag leaves it empty.
                                    g.path = gateway.optBoolean("supportsDirectLights") ? "/lights" : "";
                                    String ndid = gateway.optString("network", null);
                                    if (ndid != null) {
                                        g.network = hc.domain.findNetwork(ndid);
                                    }
                                }
                                if (g != null) {
                                    synchronized (hc.gateways) {
                                        hc.gateways.add(g);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // With the model rebuilt, the UI is started again, then the settings page is
            // refreshed, and finally the app returns to the splash screen.
            casa.ui.onStart();
            UiUtils.refreshFragment(page);
            Casa.instance.ui.returnToSplashScreen(null);
        } else {
            page.showError("Not found or access denied.");
        }
    }
}
