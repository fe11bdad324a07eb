/*
 * Turns a gateway status JSON object into a snapshot of the gateway, and turns its editable
 * configuration parts back into JSON. The static fromJson is the entry point. It merges
 * per-interface data from three arrays with mergeByKey, reads CPU, disk and memory metrics, and
 * picks the APP_SET, NETWORK and TIME configuration blocks out of one array with findByType. The
 * top-level fields are final, but the nested config objects are mutable through public fields and
 * the setters. Each config class has a toJson that writes its data back, and several equality
 * checks compare that exported JSON text.
 */
package app.control;

import android.text.TextUtils;
import android.util.Pair;

import veldenia.sylvania.R;

import app.util.Log2;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStatus {
    /**
     * Taken from lastMetrics.serial in fromJson, or empty when lastMetrics is missing.
     */
    public final String serial;
    /**
     * Version of the last appsStatus entry named "veldenia", or empty when there is none.
     */
    public final String version;
    public final boolean enabled;
    /**
     * Never null when built by fromJson; it stays empty if any of the three interface source
     * arrays is missing.
     */
    public final List<InterfaceInfo> interfaces;
    public final SystemMetrics metrics;
    public final AppSetConfig appSet;
    public final NetworkConfigs network;
    public final TimeConfig time;

    /**
     * Does nothing when no APP_SET block was parsed; a null argument is stored as an empty string,
     * so the exported field is never removed.
     */
    public void setEmail(String email) {
        if (appSet == null) return;
        appSet.email = email == null ? "" : email;
    }

    public void setName(String name) {
        if (appSet == null) return;
        appSet.name = name == null ? "" : name;
    }

    public void setUuid(String uuid) {
        if (appSet == null) return;
        // An empty uuid makes toVeldeniaJson write an empty networks array, so clearing the uuid
        // drops the whole network entry on export.
        appSet.uuid = uuid == null ? "" : uuid;
    }

    public void setKey(String key) {
        if (appSet == null) return;
        appSet.key = key == null ? "" : key;
    }

    /**
     * Returns absent without a NETWORK block, otherwise the first Wi-Fi setting accepted by a
     * WifiFilter built from the ssid; the search order follows the connections HashMap, not the
     * payload.
     */
    public Optional<WifiSetting> findWifi(String ssid) {
        if (network == null) {
            return Optional.absent();
        }
        return FluentIterable.from(network.listWifi())
                .firstMatch(new WifiFilter(ssid));
    }

    /**
     * Each call builds a fresh list from the parsed connections, so adding to or removing from it
     * does not change the configuration.
     */
    public List<WifiSetting> getWifiSettings() {
        return network != null ? network.listWifi() : Collections.emptyList();
    }

    /**
     * NTP servers and time zone from the TIME configuration block; the fields are mutable and
     * written back by toJson.
     */
    public static class TimeConfig {
        public String ntpBackup;
        public String ntpServer;
        public String timeZone;

        /**
         * A missing "ntp" object leaves both servers as empty strings, and optString also gives
         * empty strings for missing keys, so no field ends up null here.
         */
        public TimeConfig(JSONObject timeConfig) {
            JSONObject ntp = timeConfig.optJSONObject("ntp");
            ntpBackup = ntp != null ? ntp.optString("backup") : "";
            ntpServer = ntp != null ? ntp.optString("server") : "";
            timeZone = timeConfig.optString("zone");
        }

        /**
         * Always writes both ntp keys and the zone, even when they are empty; a JSONException is
         * only logged, and the partly built object is returned.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                JSONObject ntp = new JSONObject();
                ntp.put("backup", ntpBackup);
                ntp.put("server", ntpServer);
                result.put("ntp", ntp);
                result.put("zone", timeZone);
            } catch (JSONException e) {
                Log2.error("failed to export time configuration", e);
            }
            return result;
        }
    }

    /**
     * Each section is parsed on its own. A failure in the interfaces or metrics section is logged
     * and leaves an empty list or a null metrics object, and a missing configuration block leaves
     * the matching field null, so callers must null-check appSet, network, time and metrics.
     */
    public static GatewayStatus fromJson(JSONObject status) {
        // A status without "alive" counts as disabled.
        boolean alive = status.optBoolean("alive", false);
        JSONObject metricsPayload = status.optJSONObject("lastMetrics");
        String gatewayId = metricsPayload == null ? "" : metricsPayload.optString("serial");

        String gatewayVersion = "";
        JSONArray appsStatus = status.optJSONArray("appsStatus");
        JSONObject veldenia = null;
        if (appsStatus != null) {
            // The loop does not break, so when several entries are named "veldenia" the last one
            // supplies the version.
            for (int i = 0; i < appsStatus.length(); i++) {
                JSONObject next = appsStatus.optJSONObject(i);
                if (TextUtils.equals(next.optString("name"), "veldenia")) {
                    veldenia = next;
                }
            }

            if (veldenia != null) {
                gatewayVersion = veldenia.optString("version");
            }
        }

        // getJSONArray and getJSONObject throw when a key is missing, which skips the whole block;
        // mergeByKey then removes the key fields from the status objects themselves.
        List<InterfaceInfo> interfaces = new ArrayList<>();
        try {
            JSONArray iff = status.getJSONArray("interfaces");
            JSONArray metrics = status.getJSONObject("lastMetrics").getJSONArray("interfaces");
            JSONArray connections = status.getJSONArray("connections");
            // Entries are joined on connections.interface, interfaces.name and metrics.interface.
            // The array order matters, because the first array holding a field supplies its value.
            JSONArray ifl = mergeByKey(
                    new Pair<>("interface", connections),
                    new Pair<>("name", iff),
                    new Pair<>("interface", metrics));
            // Because mergeByKey strips each array's key field, the joined value sits under "key",
            // and the "name" tested here has to come from another field in the merged entries;
            // entries without a non-empty name are dropped.
            for (int i = 0; i < ifl.length(); i++) {
                JSONObject nfo = ifl.optJSONObject(i);
                if (!TextUtils.isEmpty(nfo.optString("name"))) {
                    interfaces.add(InterfaceInfo.fromJson(nfo));
                }
            }
        } catch (JSONException e) {
            Log2.error("failed import network configuration ", e);
        }

        // All three objects are required: if any is missing, metrics stays null instead of being
        // filled with zeros.
        SystemMetrics lastMetrics = null;
        try {
            JSONObject metricsObj = status.getJSONObject("lastMetrics");
            lastMetrics = SystemMetrics.fromJson(
                    metricsObj.getJSONObject("cpu"),
                    metricsObj.getJSONObject("disk"),
                    metricsObj.getJSONObject("memory"));
        } catch (JSONException e) {
            Log2.error("failed import metrics configuration ", e);
        }

        // The blocks sit at configurations.configurations; without either level cfgs stays null,
        // and findByType then returns null for all three types.
        JSONObject configuration = status.optJSONObject("configurations");
        JSONArray cfgs = null;
        if (configuration != null) {
            cfgs = configuration.optJSONArray("configurations");
        }

        JSONObject appSetJson = findByType(cfgs, "APP_SET");
        AppSetConfig appSet = appSetJson != null ? new AppSetConfig(appSetJson) : null;

        JSONObject networkJson = findByType(cfgs, "NETWORK");
        NetworkConfigs network = networkJson != null ? new NetworkConfigs(networkJson) : null;

        JSONObject timeJson = findByType(cfgs, "TIME");
        TimeConfig timeConfig = timeJson != null ? new TimeConfig(timeJson) : null;

        return new GatewayStatus(alive, gatewayId, gatewayVersion,
                interfaces, lastMetrics, appSet, network, timeConfig);
    }

    /**
     * Returns the first element whose "type" equals the given type, or null when the array is null
     * or nothing matches; later duplicates are ignored.
     */
    public static JSONObject findByType(JSONArray configurations, String type) {
        if (configurations == null) {
            return null;
        }

        JSONObject result = null;
        for (int i = 0; i < configurations.length(); i++) {
            JSONObject configuration = configurations.optJSONObject(i);
            if (TextUtils.equals(configuration.optString("type"), type)) {
                result = configuration;
                break;
            }
        }

        return result;
    }

    // Groups the objects of all arrays by the value of each pair's key field (removed from the
    // object) and merges each group into one object; the first value seen for a field wins.
    @SafeVarargs
    public static JSONArray mergeByKey(Pair<String, JSONArray>... arrays) throws JSONException {
        // Example: [{interface:"eth0",a:1}] and [{name:"eth0",a:2,b:3}] yield one object
        // {key:"eth0",a:1,b:3}.
        JSONArray result = new JSONArray();
        HashMap<String, List<JSONObject>> objectsByKey = new HashMap<>();
        for (Pair<String, JSONArray> array : arrays) {
            String key = array.first;
            JSONArray array1 = array.second;
            for (int i = 0; i < array1.length(); i++) {
                JSONObject item = array1.optJSONObject(i);
                // This removes the key field from the caller's objects, so a second merge of the
                // same arrays would find no keys; the value must be a string, or the cast fails.
                String keyValue = (String)item.remove(key);
                List<JSONObject> objectList = objectsByKey.get(keyValue);
                if (objectList == null) {
                    objectList = new ArrayList<>();
                    objectsByKey.put(keyValue, objectList);
                }
                objectList.add(item);
            }
        }

        // Groups come from a HashMap, so the order of the output array does not follow the input
        // order.
        for (Map.Entry<String, List<JSONObject>> entry : objectsByKey.entrySet()) {
            JSONObject merged = new JSONObject();
            merged.put("key", entry.getKey());
            for (JSONObject item : entry.getValue()) {
                Iterator<String> keyIterator = item.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // The first value of a field wins, so for the same field the earlier pair in
                    // the argument list takes precedence over later ones.
                    if (!merged.has(key)) {
                        merged.put(key, item.get(key));
                    }
                }
            }

            result.put(merged);
        }

        return result;
    }

    public GatewayStatus(boolean enabled, String serial, String version,
                         List<InterfaceInfo> interfaces, SystemMetrics metrics, AppSetConfig appSet,
                         NetworkConfigs network, TimeConfig time) {
        this.enabled = enabled;
        this.serial = serial;
        this.version = version;
        this.interfaces = interfaces;
        this.metrics = metrics;
        this.appSet = appSet;
        this.network = network;
        this.time = time;
    }

    /**
     * Only serial, version, interfaces, appSet and network are compared; a change in liveness,
     * metrics or time alone leaves two snapshots equal, and hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof GatewayStatus)) return false;

        GatewayStatus other = (GatewayStatus)obj;
        return Objects.equals(serial, other.serial) &&
                Objects.equals(version, other.version) &&
                Objects.equals(interfaces, other.interfaces) &&
                Objects.equals(appSet, other.appSet) &&
                Objects.equals(network, other.network);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial, version, interfaces, appSet, network);
    }

    /**
     * Read-only usage figures from lastMetrics, with byte counts held as longs.
     */
    public static class SystemMetrics {
        public final BigDecimal cpuPercent;
        public final long diskTotal;
        public final long diskUsed;
        public final long memoryTotal;
        public final long memoryUsed;

        public SystemMetrics(
                BigDecimal cpuPercent, long diskTotal, long diskUsed,
                long memoryTotal, long memoryUsed) {
            this.cpuPercent = cpuPercent;
            this.diskTotal = diskTotal;
            this.diskUsed = diskUsed;
            this.memoryTotal = memoryTotal;
            this.memoryUsed = memoryUsed;
        }

        // Disk and memory values arrive in KiB and are converted to bytes.
        public static SystemMetrics fromJson(JSONObject cpu, JSONObject disk, JSONObject memory) {
            // A missing percent becomes 0; BigDecimal.valueOf uses the double's shortest decimal
            // text, so 12.5 stays exactly 12.5.
            BigDecimal cpuPercent = BigDecimal.valueOf(cpu.optDouble("percent", 0));

            long diskUsed = disk.optLong("used", 0) * 1024;
            // Total disk is free plus used. Example: used 100 and available 300 KiB give diskUsed
            // 102400 and diskTotal 409600 bytes.
            long diskTotal = disk.optLong("available", 0) * 1024 + diskUsed;

            long memoryBuffers = memory.optLong("buffers", 0);
            long memoryCached = memory.optLong("cached", 0);
            long memoryFree = memory.optLong("free", 0);
            long memoryWanted = memory.optLong("available", 0);
            long memoryTotal = memory.optLong("total", 0) * 1024;
            // Used memory is total minus "available". Example: total 1000 and available 400 KiB
            // give memoryTotal 1024000 and memoryUsed 614400 bytes.
            long memoryUsed = memoryTotal - memoryWanted * 1024;

            return new SystemMetrics(cpuPercent, diskTotal, diskUsed, memoryTotal, memoryUsed);
        }
    }

    /**
     * Holds the NETWORK block's connections by name, each parsed into the subclass that matches
     * its connection type.
     */
    public static class NetworkConfigs {
        public final Map<String, NetworkSetting> connections = new HashMap<>();
        /**
         * Maps each connection type to the constructor that parses it; it is built again for every
         * instance and cannot be changed afterwards.
         */
        public final Map<ConnectionType, Function<JSONObject, NetworkSetting>> factories;

        public NetworkConfigs(JSONObject payload) {
            ImmutableMap.Builder<ConnectionType, Function<JSONObject, NetworkSetting>> factories = new ImmutableMap.Builder<>();
            factories.put(ConnectionType.ETHERNET, EthernetSetting::new);
            factories.put(ConnectionType.WIFI, WifiSetting::new);
            factories.put(ConnectionType.CELLULAR, CellularSetting::new);
            this.factories = factories.build();

            JSONObject settings = payload.optJSONObject("settings");
            if (settings == null) {
                return;
            }

            JSONObject currentConnections = settings.optJSONObject("connections");
            if (currentConnections == null) {
                return;
            }

            Iterator<String> iterator = currentConnections.keys();
            while (iterator.hasNext()) {
                String name = iterator.next();
                // This named connection is never loaded, so toJson does not write it back either.
                if (TextUtils.equals(name, "Rigado-IoT")) {
                    continue;
                }

                JSONObject connectionJson = currentConnections.optJSONObject(name);
                if (connectionJson == null) {
                    continue;
                }

                JSONObject connection = connectionJson.optJSONObject("connection");
                String typeValue = Optional.fromNullable(connection)
                        .transform(json -> json.optString("type"))
                        .orNull();
                // A missing connection object or an unknown type string gives no ConnectionType
                // and therefore no factory, and such entries are skipped rather than stored as
                // plain NetworkSetting.
                ConnectionType connectionType = ConnectionType.typeByValue.get(typeValue);
                Function<JSONObject, NetworkSetting> factory = this.factories.get(connectionType);
                if (factory == null) {
                    continue;
                }

                // Keys come from the payload's connection names, which can differ from each
                // setting's connectionId.
                this.connections.put(name, factory.apply(connectionJson));
            }
        }

        /**
         * Picks settings by their type string and casts them; this relies on the factory creating
         * WifiSetting for every entry of the Wi-Fi type.
         */
        public List<WifiSetting> listWifi() {
            List<WifiSetting> result = new ArrayList<>();
            for (NetworkSetting setting : this.connections.values()) {
                if (TextUtils.equals(setting.type, ConnectionType.WIFI.value)) {
                    result.add((WifiSetting)setting);
                }
            }

            return result;
        }

        /**
         * Writes the connections back in the same name-to-setting shape the constructor reads,
         * except that "default-ethernet-dhcp" is never exported.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                for (Map.Entry<String, NetworkSetting> entry : connections.entrySet()) {
                    if (TextUtils.equals(entry.getKey(), "default-ethernet-dhcp")) continue;
                    result.put(entry.getKey(), entry.getValue().toJson());
                }
            } catch (JSONException e) {
                Log2.error("failed to export network configuration", e);
            }

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof NetworkConfigs && connections.equals(((NetworkConfigs) obj).connections);
        }

        @Override
        public int hashCode() {
            return connections.hashCode();
        }
    }

    /**
     * Common ipv4 and connection fields of one connection; subclasses add their own sections to
     * parseJson and toJson.
     */
    public static class NetworkSetting {
        public String type;
        public String method;
        public String interfaceName;
        public boolean mayFail;
        public int routeMetric;
        public String connectionId;
        public int autoconnectPriority;

        /**
         * Starting values for a new connection: automatic addressing, failure allowed, and -1 for
         * route metric and priority, which toJson treats as unset for the priority.
         */
        public NetworkSetting(String connectionId, String type, String interfaceName) {
            this.connectionId = connectionId;
            this.type = type;
            this.interfaceName = interfaceName;
            this.method = "auto";
            this.mayFail = true;
            this.routeMetric = -1;
            this.autoconnectPriority = -1;
        }

        /**
         * parseJson runs from this constructor, so a subclass override fills the subclass fields
         * before the subclass constructor body runs; giving those fields initializers would
         * overwrite the parsed values.
         */
        public NetworkSetting(JSONObject json) {
            parseJson(json);
        }

        /**
         * Missing sections leave Java defaults: without ipv4, method is null, mayFail is false and
         * routeMetric is 0. Without a connection object, autoconnectPriority is 0, which toJson
         * then writes out.
         */
        public void parseJson(JSONObject json) {
            JSONObject ipv4 = json.optJSONObject("ipv4");
            if (ipv4 != null) {
                mayFail = ipv4.optBoolean("may-fail");
                method = ipv4.optString("method");
                routeMetric = ipv4.optInt("route-metric", -1);
            }

            JSONObject connection = json.optJSONObject("connection");
            if (connection != null) {
                type = connection.optString("type");
                connectionId = connection.optString("id");
                autoconnectPriority = connection.optInt("autoconnect-priority", -1);
                interfaceName = connection.optString("interface-name");
            }
        }

        /**
         * routeMetric is always written, even as -1, while the priority is left out at -1 and the
         * interface name is left out when empty.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                JSONObject ipv4 = new JSONObject();
                ipv4.put("may-fail", mayFail);
                ipv4.put("method", method);
                ipv4.put("route-metric", routeMetric);
                result.put("ipv4", ipv4);

                JSONObject connection = new JSONObject();
                connection.put("type", type);
                connection.put("id", connectionId);
                if (autoconnectPriority != -1) {
                    connection.put("autoconnect-priority", autoconnectPriority);
                }
                if (!TextUtils.isEmpty(interfaceName)) {
                    connection.put("interface-name", interfaceName);
                }
                result.put("connection", connection);
            } catch (JSONException e) {
                Log2.error("failed to export network setting", e);
            }
            return result;
        }

        /** Settings are equal when they export the same JSON, each subclass with its own fields. */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof NetworkSetting && toJson().toString().equals(((NetworkSetting) obj).toJson().toString());
        }

        @Override
        public int hashCode() {
            return toJson().toString().hashCode();
        }
    }

    /**
     * Wi-Fi connection with wireless and security sections; a JSON-parsed instance gets its fields
     * from parseJson, and a new one gets defaults from the three-argument constructor.
     */
    public static class WifiSetting extends NetworkSetting {
        public String ssid;
        public String band;
        public int channel;
        public String psk;
        public String keyMgmt;

        /**
         * Creates a new WPA-PSK network on wlan0; the empty band and channel -1 keep both out of
         * the exported JSON.
         */
        public WifiSetting(String name, String ssid, String password) {
            super(name, ConnectionType.WIFI.value, "wlan0");
            this.ssid = ssid;
            this.psk = password;
            this.keyMgmt = "wpa-psk";
            this.band = "";
            this.channel = -1;
        }

        public WifiSetting(JSONObject json) {
            super(json);
        }

        /**
         * Extends the base JSON with the two wireless sections, so equality based on exported JSON
         * also compares ssid, band, channel and credentials.
         */
        @Override
        public JSONObject toJson() {
            JSONObject result = super.toJson();
            try {
                JSONObject wireless = new JSONObject();
                wireless.put("ssid", ssid);
                if (!TextUtils.isEmpty(band)) {
                    wireless.put("band", band);
                }
                if (channel != -1) {
                    wireless.put("channel", channel);
                }
                // The security section is always exported under this fixed name, while parseJson
                // follows whatever name the "security" field gives.
                wireless.put("security", "802-11-wireless-security");

                JSONObject security = new JSONObject();
                if (!TextUtils.isEmpty(keyMgmt)) {
                    security.put("key-mgmt", keyMgmt);
                }
                if (!TextUtils.isEmpty(psk)) {
                    security.put("psk", psk);
                }

                result.put("802-11-wireless", wireless);
                result.put("802-11-wireless-security", security);
            } catch (JSONException e) {
                Log2.error("failed to export network setting", e);
            }

            return result;
        }

        @Override
        public void parseJson(JSONObject json) {
            super.parseJson(json);

            JSONObject wireless = json.optJSONObject("802-11-wireless");
            if (wireless != null) {
                ssid = wireless.optString("ssid");
                band = wireless.optString("band");
                channel = wireless.optInt("channel", -1);

                // The security object is looked up by the name stored in the wireless section; if
                // that key is absent, keyMgmt and psk stay null.
                JSONObject security = json.optJSONObject(wireless.optString("security"));
                if (security != null) {
                    keyMgmt = security.optString("key-mgmt");
                    psk = security.optString("psk");
                }
            }
        }
    }

    /**
     * Adds no fields, so it parses, exports and compares exactly like the base setting.
     */
    public static class EthernetSetting extends NetworkSetting {
        public EthernetSetting(JSONObject json) {
            super(json);
        }
    }

    /**
     * Mobile data connection whose gsm section holds the APN and optional credentials.
     */
    public static class CellularSetting extends NetworkSetting {
        public String username;
        public String password;
        public String apn;

        public CellularSetting(JSONObject json) {
            super(json);
        }

        @Override
        public void parseJson(JSONObject json) {
            super.parseJson(json);
            // Without a gsm section the three fields stay null.
            JSONObject gsm = json.optJSONObject("gsm");
            if (gsm != null) {
                apn = gsm.optString("apn");
                username = gsm.optString("username");
                password = gsm.optString("password");
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject result = super.toJson();
            try {
                JSONObject gsm = new JSONObject();
                // The APN is always passed to put, while username and password are only written
                // when non-empty.
                gsm.put("apn", apn);
                if (!TextUtils.isEmpty(username)) {
                    gsm.put("username", username);
                }
                if (!TextUtils.isEmpty(password)) {
                    gsm.put("password", password);
                }
                result.put("gsm", gsm);
            } catch (JSONException e) {
                Log2.error("failed to export network setting", e);
            }

            return result;
        }
    }

    /**
     * The APP_SET block: the "veldenia" app's network credentials, reboot schedule and server
     * properties, plus other apps' settings kept untouched.
     */
    public static class AppSetConfig {
        public String uuid;
        public String name;
        public String email;
        public String key;
        public boolean rebootEnabled;
        public String rebootSchedule;
        public JSONObject serverProperties;
        public final Map<String, JSONObject> extraSettings = new HashMap<>();

        /**
         * When "settings" is missing, every field stays at its Java default (nulls and
         * rebootEnabled false), unlike the defaults used when only the veldenia settings are
         * missing.
         */
        public AppSetConfig(JSONObject payload) {
            JSONObject settings = payload.optJSONObject("settings");
            if (settings == null) {
                return;
            }

            JSONObject veldenia = settings.optJSONObject("veldenia");
            if (veldenia != null) {
                JSONArray networks = veldenia.optJSONArray("networks");
                // Only the first network is read, and toVeldeniaJson writes back at most one.
                if (networks != null && networks.length() > 0) {
                    JSONObject network = networks.optJSONObject(0);
                    uuid = network.optString("uuid");
                    name = network.optString("name");
                    email = network.optString("email");
                    key = network.optString("key");
                }

                // Rebooting defaults to enabled with the weekly cron-style schedule, both when the
                // settings object or single keys inside it are missing.
                JSONObject veldeniaSettings = veldenia.optJSONObject("settings");
                if (veldeniaSettings != null) {
                    rebootEnabled = veldeniaSettings.optBoolean("rebootEnabled", true);
                    rebootSchedule = veldeniaSettings.optString("rebootSchedule", "0 0 23 ? * SUN");
                } else {
                    rebootEnabled = true;
                    rebootSchedule = "0 0 23 ? * SUN";
                }

                serverProperties = veldenia.optJSONObject("server-properties");
            }

            // Every other app's object is kept as it is so toJson can write it back; entries whose
            // value is not a JSON object are dropped.
            Iterator<String> keys = settings.keys();
            while (keys.hasNext()) {
                String app = keys.next();
                if (TextUtils.equals(app, "veldenia")) continue;

                JSONObject data = settings.optJSONObject(app);
                if (data == null) continue;

                extraSettings.put(app, data);
            }
        }

        /**
         * The veldenia block goes first; extraSettings never holds "veldenia" because the
         * constructor skips it.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put("veldenia", toVeldeniaJson());
                for (Map.Entry<String, JSONObject> entry : extraSettings.entrySet()) {
                    result.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                Log2.error("failed to export app set configuration", e);
            }

            return result;
        }

        /**
         * Rebuilds the veldenia block from the fields; a JSONException is passed to the caller,
         * unlike in the other toJson methods.
         */
        public final JSONObject toVeldeniaJson() throws JSONException {
            JSONObject result = new JSONObject();

            JSONArray networks = new JSONArray();
            // An empty or null uuid exports no network entry at all, whatever name, email and key
            // hold.
            if (!TextUtils.isEmpty(uuid)) {
                networks.put(new JSONObject()
                        .put("uuid", uuid)
                        .put("name", name)
                        .put("email", email)
                        .put("key", key));
            }

            JSONObject settings = new JSONObject();
            settings.put("rebootEnabled", rebootEnabled);
            settings.put("rebootSchedule", rebootSchedule);

            // This call replaces a missing serverProperties with a new empty object, so after
            // export the field is no longer null and equality compares "{}".
            if (serverProperties == null) {
                serverProperties = new JSONObject();
            }

            result.put("networks", networks);
            result.put("settings", settings);
            result.put("server-properties", serverProperties);

            return result;
        }

        /** JSON values are compared by their text, as JSONObject has no equals of its own. */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AppSetConfig)) return false;
            AppSetConfig other = (AppSetConfig) obj;
            return Objects.equals(uuid, other.uuid) && Objects.equals(name, other.name)
                    && Objects.equals(email, other.email) && Objects.equals(key, other.key)
                    && rebootEnabled == other.rebootEnabled && Objects.equals(rebootSchedule, other.rebootSchedule)
                    && String.valueOf(serverProperties).equals(String.valueOf(other.serverProperties))
                    && extraSettings.toString().equals(other.extraSettings.toString());
        }

        /**
         * Uses a subset of the fields compared by equals, so equal objects still hash the same.
         */
        @Override
        public int hashCode() {
            return Objects.hash(uuid, name, email, key, rebootEnabled, rebootSchedule);
        }
    }

    /**
     * Values are the connection type strings found in connection.type of each network entry.
     */
    public enum ConnectionType {
        ETHERNET("802-3-ethernet"),
        WIFI("802-11-wireless"),
        CELLULAR("gsm");

        /**
         * Capacity 3 with load factor 1 fits the three constants without resizing; lookups of
         * unknown strings or null return null.
         */
        public static final Map<String, ConnectionType> typeByValue = new HashMap<>(3, 1);
        static {
            for (ConnectionType type : ConnectionType.values()) {
                typeByValue.put(type.value, type);
            }
        }

        ConnectionType(String value) {
            this.value = value;
        }

        public final String value;
    }

    /**
     * One interface from the merged status entries, holding name, kind, Wi-Fi ssid, active flag
     * and signal strength.
     */
    public static class InterfaceInfo {
        public final String name;
        public final InterfaceType type;
        public final String ssid;
        public final boolean active;
        public final Integer rssi;

        public static InterfaceInfo fromJson(JSONObject json) {
            String name = json.optString("name");

            String typeName = json.optString("interfaceType");
            InterfaceType type = InterfaceType.typeByValue.get(typeName);
            // Missing or unknown interface types are treated as Ethernet.
            if (type == null) {
                type = InterfaceType.ETHERNET;
            }
            String ssid = json.optString("ssid");
            boolean active = json.optBoolean("active");
            boolean primary = json.optBoolean("primary");
            // A missing rssi becomes 0, so instances built here never hold a null rssi.
            int rssi = json.optInt("rssi");

            return new InterfaceInfo(name, type, ssid, active, primary, rssi);
        }

        public InterfaceInfo(String name, InterfaceType type, String ssid, boolean active, boolean primary, Integer rssi) {
            this.name = name;
            this.type = type;
            this.ssid = ssid;
            this.active = active;
            this.rssi = rssi;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof InterfaceInfo)) return false;
            InterfaceInfo other = (InterfaceInfo) obj;
            return Objects.equals(name, other.name) && type == other.type && Objects.equals(ssid, other.ssid)
                    && active == other.active && Objects.equals(rssi, other.rssi);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, ssid, active, rssi);
        }
    }

    /**
     * Interface kinds as named in the status "interfaceType" field, each with a string resource
     * for its display label.
     */
    public enum InterfaceType {
        ETHERNET("ethernet", R.string.rigado_interface_type_ethernet),
        WIFI("wi-fi", R.string.rigado_interface_type_wifi),
        CELLULAR("cellular", R.string.rigado_interface_type_cellular);

        public final String value;
        public final int labelRes;
        public static final Map<String, InterfaceType> typeByValue = new HashMap<>(3, 1);
        static {
            for (InterfaceType type : InterfaceType.values()) {
                typeByValue.put(type.value, type);
            }
        }

        InterfaceType(String value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }
    }
}
