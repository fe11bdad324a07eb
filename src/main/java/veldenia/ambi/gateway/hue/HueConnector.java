package veldenia.ambi.gateway.hue;

import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.AppHandlers;
import app.control.Network2;
import app.gateway.hue.GatewayState;
import app.gateway.hue.HueGateway;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Finds the Philips Hue bridges on the local network and talks to them. The bridge API is plain
 * HTTP with JSON bodies: GET api/config names a bridge, POST api creates a user name while the
 * bridge's link button is pressed, GET api/<user>/lights lists its lights and POST
 * api/<user>/lights searches for new ones. Bridges are found through a discovery service that
 * answers with the bridges of the caller's network ([{"id", "internalipaddress", "port"}]);
 * configure points the connector at another one. Everything runs only while the app settings show
 * gateways (Domain.gatewaysEnabled); the requests run on AppHandlers.handler and callbacks come
 * back on the UI thread.
 */
public class HueConnector implements LifecycleObserver {
    /** The discovery service of the Hue bridges. */
    public static final String DEFAULT_DISCOVERY_URL = "https://discovery.meethue.com/";
    /** Name the app gives itself when a bridge creates a user name for it. */
    public static final String DEVICE_TYPE = "ambi#android";
    /** Discovery repeats at this interval while the activity is started. */
    public static final long POLL_INTERVAL = 60000;
    public static final int TIMEOUT = 5000;

    public final Casa casa;
    public final Domain domain;
    /** The bridges of the last discovery; guarded by its own monitor. */
    public final List<HueGateway> gateways = new ArrayList<>();
    public String discoveryUrl = DEFAULT_DISCOVERY_URL;
    public boolean started;
    public boolean discovering;
    public boolean lastDiscoveryFailed;
    public long lastDiscovery;
    public final Runnable pollTask = this::poll;

    public HueConnector(final Lifecycle lifecycle, final Casa casa, final Domain domain) {
        this.casa = casa;
        this.domain = domain;
        lifecycle.addObserver(this);
    }

    /** Points discovery at another service, e.g. the loopback stand-in; null switches it off. */
    public void configure(String discoveryUrl) {
        this.discoveryUrl = discoveryUrl;
        resetState();
    }

    /** Bridges are looked for only while the app settings show gateways. */
    public boolean isEnabled() {
        return !domain.hideGateways();
    }

    /** A copy of the bridges found, so callers may walk it while discovery runs. */
    public List<HueGateway> getGateways() {
        synchronized (gateways) {
            return new ArrayList<>(gateways);
        }
    }

    /** Forgets the bridges and the last discovery. */
    public void resetState() {
        synchronized (gateways) {
            gateways.clear();
        }
        lastDiscovery = 0;
        lastDiscoveryFailed = false;
    }

    /** Starts a discovery unless one is running, the connector is disabled or has no service. */
    public void refresh() {
        if (!isEnabled() || discoveryUrl == null) {
            return;
        }
        synchronized (gateways) {
            if (discovering) {
                return;
            }
            discovering = true;
        }
        AppHandlers.handler.post(this::discover);
    }

    /** UI asks after Wi-Fi came up: a discovery is worth repeating when none found a bridge. */
    public boolean isRestartNeeded() {
        if (!isEnabled() || discovering) {
            return false;
        }
        synchronized (gateways) {
            return lastDiscoveryFailed || gateways.isEmpty();
        }
    }

    /** Discovers again; with clear the bridges found so far are forgotten first. */
    public void restart(boolean clear) {
        if (clear) {
            resetState();
        }
        refresh();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        started = true;
        AppHandlers.handler.removeCallbacks(pollTask);
        AppHandlers.handler.post(pollTask);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        started = false;
        AppHandlers.handler.removeCallbacks(pollTask);
    }

    public void poll() {
        if (!started) {
            return;
        }
        refresh();
        AppHandlers.handler.postDelayed(pollTask, POLL_INTERVAL);
    }

    /**
     * Runs on AppHandlers.handler. Each bridge the service names is resolved by reading its
     * configuration; a bridge already known keeps its object, so the notified mark survives.
     */
    public void discover() {
        try {
            Object reply = request("GET", discoveryUrl, null);
            JSONArray bridges = reply instanceof JSONArray ? (JSONArray) reply : new JSONArray();
            List<HueGateway> found = new ArrayList<>();
            for (int i = 0; i < bridges.length(); i++) {
                JSONObject bridge = bridges.optJSONObject(i);
                String address = bridge != null ? bridge.optString("internalipaddress", null) : null;
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                int port = bridge.optInt("port", 80);
                String baseUrl;
                if (port == 443) {
                    baseUrl = "https://" + address + "/";
                } else if (port <= 0 || port == 80) {
                    baseUrl = "http://" + address + "/";
                } else {
                    baseUrl = "http://" + address + ":" + port + "/";
                }
                found.add(resolve(bridge.optString("id"), baseUrl));
            }
            synchronized (gateways) {
                gateways.clear();
                gateways.addAll(found);
            }
            lastDiscoveryFailed = false;
        } catch (Exception e) {
            Log2.error("Hue discovery " + discoveryUrl + " failed " + e, e);
            lastDiscoveryFailed = true;
        } finally {
            lastDiscovery = System.currentTimeMillis();
            synchronized (gateways) {
                discovering = false;
            }
        }
    }

    /**
     * Reads the bridge's configuration (name, mac, apiversion). A bridge that cannot be read stays
     * resolving, with the failure counted.
     */
    public HueGateway resolve(String id, String baseUrl) {
        HueGateway known = null;
        synchronized (gateways) {
            for (HueGateway gateway : gateways) {
                if (gateway.baseUrl.equals(baseUrl)) {
                    known = gateway;
                }
            }
        }
        try {
            Object reply = request("GET", baseUrl + "api/config", null);
            if (!(reply instanceof JSONObject)) {
                throw new IOException("no configuration: " + reply);
            }
            JSONObject config = (JSONObject) reply;
            String mac = config.optString("mac", id);
            HueGateway gateway = known != null && known.mac.equalsIgnoreCase(mac) ? known : new HueGateway(this, mac, baseUrl);
            gateway.name = config.optString("name", mac);
            gateway.path = TextUtils.isEmpty(config.optString("apiversion")) ? "" : "/lights";
            gateway.failCount = 0;
            gateway.lastError = null;
            gateway.network = findPairedNetwork(mac);
            gateway.state = gateway.network != null ? GatewayState.GatewayPaired : GatewayState.GatewayUnpaired;
            return gateway;
        } catch (Exception e) {
            Log2.error("Hue bridge " + baseUrl + " config failed " + e, e);
            HueGateway gateway = known != null ? known : new HueGateway(this, id, baseUrl);
            gateway.failCount++;
            gateway.lastError = e.toString();
            return gateway;
        }
    }

    /** The network that holds this bridge's MAC and a user name of it. */
    public Network2 findPairedNetwork(String mac) {
        for (Network2 network : domain.getNetworks()) {
            if (mac != null && mac.equalsIgnoreCase(network.hueMac) && UiUtils.hasText(network.hueUsername)) {
                return network;
            }
        }
        return null;
    }

    /**
     * Asks the bridge for a user name; it gives one only while its link button is pressed. On
     * success the network keeps the bridge's MAC and the user name and is synchronized. The
     * callback gets ResultOk, ResultUnauthorized (link button not pressed; the bridge's text is the
     * result) or ResultNoConnection.
     */
    public void pair(final HueGateway gateway, final Network2 network, final ResultCallback callback) {
        AppHandlers.handler.post(() -> {
            ResultCode code;
            Object result;
            try {
                JSONObject body = new JSONObject().put("devicetype", DEVICE_TYPE);
                Object reply = request("POST", gateway.baseUrl + "api", body);
                JSONObject first = reply instanceof JSONArray ? ((JSONArray) reply).optJSONObject(0) : null;
                JSONObject success = first != null ? first.optJSONObject("success") : null;
                String username = success != null ? success.optString("username", null) : null;
                if (username != null) {
                    code = ResultCode.ResultOk;
                    result = username;
                } else {
                    JSONObject error = first != null ? first.optJSONObject("error") : null;
                    code = ResultCode.ResultUnauthorized;
                    result = error != null ? error.optString("description", null) : null;
                }
            } catch (Exception e) {
                Log2.error(gateway + " pair failed " + e, e);
                code = ResultCode.ResultNoConnection;
                result = e.toString();
            }
            final ResultCode resultCode = code;
            final Object resultValue = result;
            casa.runOnUiThread(() -> {
                if (resultCode == ResultCode.ResultOk) {
                    network.hueUsername = (String) resultValue;
                    network.hueMac = gateway.mac;
                    network.notifyChanged();
                    network.synchronize(null);
                    gateway.network = network;
                    gateway.state = GatewayState.GatewayPaired;
                    gateway.lastError = null;
                } else {
                    gateway.lastError = (String) resultValue;
                }
                callback.onResult(resultCode, resultValue);
            });
        });
    }

    /** The network forgets the bridge; the bridge is offered for pairing again. */
    public void unpair(HueGateway gateway) {
        Network2 network = gateway.network;
        if (network != null) {
            network.hueUsername = null;
            network.hueMac = null;
            network.notifyChanged();
            network.synchronize(null);
        }
        gateway.network = null;
        gateway.state = GatewayState.GatewayUnpaired;
        gateway.notified = true;
    }

    /**
     * Reads the lights of a paired bridge. The callback gets ResultOk with the light names in the
     * bridge's order, ResultUnauthorized when the bridge no longer knows the user name, or
     * ResultNoConnection. Unreachable lights are counted in the bridge's alerts.
     */
    public void readLights(final HueGateway gateway, final ResultCallback callback) {
        final Network2 network = gateway.network;
        final String user = network != null ? network.hueUsername : null;
        if (user == null) {
            callback.onResult(ResultCode.ResultUnauthorized, null);
            return;
        }
        AppHandlers.handler.post(() -> {
            ResultCode code;
            List<String> names = new ArrayList<>();
            try {
                Object reply = request("GET", gateway.baseUrl + "api/" + user + gateway.path, null);
                JSONObject lights = reply instanceof JSONObject ? (JSONObject) reply : null;
                if (lights != null && gateway.path.isEmpty()) {
                    lights = lights.optJSONObject("lights");
                }
                if (lights == null) {
                    code = ResultCode.ResultUnauthorized;
                } else {
                    // Light ids are numbers; they are listed in numeric order.
                    TreeMap<Integer, JSONObject> byId = new TreeMap<>();
                    Iterator<String> keys = lights.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject light = lights.optJSONObject(key);
                        if (light == null) {
                            continue;
                        }
                        int id;
                        try {
                            id = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            id = 100000 + byId.size();
                        }
                        byId.put(id, light);
                    }
                    int unreachable = 0;
                    for (JSONObject light : byId.values()) {
                        names.add(light.optString("name"));
                        JSONObject state = light.optJSONObject("state");
                        if (state != null && !state.optBoolean("reachable", true)) {
                            unreachable++;
                        }
                    }
                    gateway.alerts = unreachable;
                    code = ResultCode.ResultOk;
                }
            } catch (Exception e) {
                Log2.error(gateway + " readLights failed " + e, e);
                code = ResultCode.ResultNoConnection;
            }
            final ResultCode resultCode = code;
            casa.runOnUiThread(() -> callback.onResult(resultCode, names));
        });
    }

    /**
     * Starts the bridge's search for new lights; the bridge adds them over the next minute.
     * answered runs on the UI thread once the bridge has answered the search (or failed to).
     */
    public void findNewLights(final HueGateway gateway, final Runnable answered) {
        final Network2 network = gateway.network;
        if (network == null || network.hueUsername == null) {
            return;
        }
        final String url = gateway.baseUrl + "api/" + network.hueUsername + "/lights";
        AppHandlers.handler.post(() -> {
            try {
                request("POST", url, null);
            } catch (Exception e) {
                Log2.error(gateway + " findNewLights failed " + e, e);
            }
            casa.runOnUiThread(answered);
        });
    }

    /**
     * One blocking HTTP request with an optional JSON body. Returns the parsed JSON reply (null for
     * an empty one); any status but 200 throws.
     */
    public Object request(String method, String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.flush();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in != null ? new String(UiUtils.readAll(in), StandardCharsets.UTF_8).trim() : "";
            if (status != 200) {
                throw new IOException(method + " " + url + ": HTTP " + status + " " + text);
            }
            return text.isEmpty() ? null : new JSONTokener(text).nextValue();
        } finally {
            connection.disconnect();
        }
    }
}
