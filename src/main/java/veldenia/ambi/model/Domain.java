package veldenia.ambi.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.AppHandlers;
import app.control.Branding;
import app.control.CloudInitCallback;
import app.control.Features;
import app.control.FirmwareCallback;
import app.control.FirmwareGrade;
import app.control.FirmwarePackage;
import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.control.Unit;
import app.control.Network2;
import app.control.NetworkType;
import app.control.Paint2;
import app.control.Profile;
import app.control.Site;
import app.control.SparseStore;
import app.core.bluetooth.Device;
import app.core.control.NetworkKey;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.RigadoConnector;
import veldenia.ambi.ui.Casa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model root that Casa creates: the networks and sites, the signed-in profile, the current
 * network and site, the app settings and the build's branding and features, the ignored devices,
 * the fixture infos and firmware packages from the cloud, and (through AppHandlers) the event
 * listeners of its EventDispatcher, which Casa sets.
 *
 * Everything lives in the data directory: the settings in app.plist, the ignored devices in
 * ignored.plist, each network in place&lt;N&gt;/config.plist (written and read by Network2),
 * fixture infos in fixtures/&lt;id&gt;.plist and firmware images in firmware&lt;grade&gt;.bin. The
 * domain loads all of it on ON_CREATE; a read-only domain (one loaded from a backup) writes
 * nothing.
 */
public class Domain extends AppHandlers implements LifecycleObserver {
    /**
     * Theme id of the Northgate (DesignOffices) theme, which themeHidden hides.
     */
    private static final int THEME_NORTHGATE = 0x26;

    public final Casa casa;
    public final Branding branding;
    public final Features features;
    public CloudConnector cloudConnector;
    public final SparseStore sparseStore = new SparseStore();

    public final List<Network2> networks = new ArrayList<>();
    public final List<Site> siteList = new ArrayList<>();
    public final List<FixtureInfo> fixtures = new ArrayList<>();
    /**
     * The place id the next new network gets.
     */
    public int nextId = 1;
    public Network2 currentNetwork;
    public Site currentSite;

    public Profile profile;
    public boolean loggedIn;
    /**
     * The cloud session of the signed-in profile.
     */
    public String session;
    /**
     * This device's push token, sent with logins and network exports.
     */
    public String token;
    /**
     * The email last used to log in.
     */
    public String email;
    /**
     * Set when the user may unpair devices administratively through the cloud.
     */
    public String adminKey;

    public boolean readOnly;
    public boolean restoring;
    public boolean uiVisible;

    public boolean beaconEnabled;
    public boolean utilityEnabled;
    public boolean themeHidden;
    public boolean themeSelected;
    public boolean extendedGateway;
    public boolean enoceanBarcode;
    public boolean googlePlayServices;
    public boolean gatewayConfigV2;
    public boolean debugMode;
    public boolean developerMode;
    public boolean expertMode;
    public boolean gatewaysEnabled;
    public boolean popoverMode;
    public boolean suppressDiscovery;
    public boolean rememberLastNetwork;
    public boolean touchEnabled;
    public boolean networkIconsEnabled;
    public boolean externalGatewayEnabled;
    public boolean useExternalScanner;
    public String vendorFilter;
    public int extra;
    /**
     * The firmware update channel asked for with "#update from"; null for the normal channels.
     */
    public String updateChannel;
    public String language;
    public String lastUpdateVersion;
    public long lastMotd;
    public final List<Integer> recentIntervals = new ArrayList<>();
    public final List<Paint2> colorPresets = new ArrayList<>();
    public final Set<String> ignoredDevices = new HashSet<>();

    public long cloudInitTime;
    public JSONObject cloudConfig;
    /**
     * Version of the regular firmware image the app holds.
     */
    public int currentFirmwareVersion;
    /**
     * Latest regular firmware version the cloud offers.
     */
    public int latestFirmwareVersion;
    /**
     * The latest version as text while it is above the one held, otherwise null.
     */
    public String updateFirmwareVersion;

    private int theme;
    private int viewMode;
    private boolean helpDisabled;
    private JSONObject gatewayOptions = new JSONObject();
    private final List<NetworkKey> publicKeys = new ArrayList<>();
    private final Map<FirmwareGrade, FirmwarePackage> firmwarePackages = new EnumMap<>(FirmwareGrade.class);
    private Network2 demoNetwork;

    public Domain(Lifecycle lifecycle, Casa casa) {
        super(null);
        this.casa = casa;
        this.branding = new Branding(Profile.Vendor.Sylvania, 0);
        this.features = new Features();
        applyDefaults();
        lifecycle.addObserver(this);
    }

    private void applyDefaults() {
        beaconEnabled = false;
        utilityEnabled = false;
        themeHidden = false;
        themeSelected = false;
        extendedGateway = false;
        enoceanBarcode = false;
        googlePlayServices = true;
        gatewayConfigV2 = false;
        debugMode = false;
        developerMode = false;
        expertMode = false;
        gatewaysEnabled = false;
        popoverMode = false;
        suppressDiscovery = false;
        rememberLastNetwork = true;
        touchEnabled = true;
        networkIconsEnabled = false;
        externalGatewayEnabled = false;
        useExternalScanner = false;
        vendorFilter = null;
        extra = 0;
        updateChannel = null;
        language = null;
        lastUpdateVersion = null;
        lastMotd = 0;
        adminKey = null;
        email = null;
        theme = -1;
        viewMode = 0;
        helpDisabled = false;
        gatewayOptions = new JSONObject();
        synchronized (recentIntervals) {
            recentIntervals.clear();
        }
        // Six presets around the colour wheel at full saturation.
        synchronized (colorPresets) {
            colorPresets.clear();
            for (int i = 0; i < 6; i++) {
                Paint2 preset = new Paint2(this);
                preset.hue = i / 6f;
                preset.saturation = 1f;
                colorPresets.add(preset);
            }
        }
    }

    // ----- Lifecycle -----

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        load();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        uiVisible = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        uiVisible = false;
    }

    /**
     * Networks with a save still due are written now, then the settings.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        for (Network2 network : getNetworks()) {
            if (network.saveDueTime != 0 && !network.isDemoNetwork()) {
                network.saveDueTime = 0;
                network.saveToDisk();
            }
        }
        save();
    }

    // ----- Storage -----

    public File getDataDir() {
        return casa.getFilesDir();
    }

    /**
     * Reads the settings, every network folder and the ignored devices. A network folder that
     * cannot be read is skipped; nextId ends above every place id found.
     */
    public void load() {
        File dir = getDataDir();
        JSONObject app = UiUtils.readJson(new File(dir, "app.plist"));
        loadAppJson(app);
        JSONObject ignored = UiUtils.readJson(new File(dir, "ignored.plist"));
        JSONArray devices = ignored != null ? ignored.optJSONArray("devices") : null;
        synchronized (ignoredDevices) {
            ignoredDevices.clear();
            if (devices != null) {
                for (int i = 0; i < devices.length(); i++) {
                    String key = devices.optString(i, null);
                    if (key != null) {
                        ignoredDevices.add(key);
                    }
                }
            }
        }
        List<Integer> places = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (file.isDirectory() && name.startsWith("place")) {
                    int placeId = UiUtils.parseInt(name.substring(5), 10);
                    if (placeId > 0) {
                        places.add(placeId);
                    }
                }
            }
        }
        Collections.sort(places);
        synchronized (networks) {
            stopTimers();
            networks.clear();
            for (int placeId : places) {
                if (placeId >= nextId) {
                    nextId = placeId + 1;
                }
                Network2 network = new Network2(this, placeId);
                try {
                    if (network.loadConfigFile()) {
                        networks.add(network);
                        network.setTimerEnabled(true);
                    }
                } catch (RuntimeException e) {
                    Log2.error("load network place" + placeId + " failed: " + e, e);
                }
            }
        }
        applyAppSettings(app);
        for (Network2 network : getNetworks()) {
            network.resolveSite();
        }
        Profile p = profile;
        if (p != null) {
            p.load();
        }
        Log2.log("Domain loaded " + networks.size() + " networks from " + dir);
    }

    /**
     * Writes the settings to app.plist; a read-only domain writes nothing.
     */
    public synchronized void save() {
        if (readOnly) {
            return;
        }
        UiUtils.writeJson(new File(getDataDir(), "app.plist"), exportAppJson());
    }

    public void saveIgnoredDevices() {
        if (readOnly) {
            return;
        }
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        synchronized (ignoredDevices) {
            for (String key : ignoredDevices) {
                array.put(key);
            }
        }
        try {
            object.put("devices", array);
        } catch (JSONException e) {
            Log2.error("saveIgnoredDevices " + e, e);
        }
        UiUtils.writeJson(new File(getDataDir(), "ignored.plist"), object);
    }

    /**
     * The settings as app.plist holds them; a backup's "app" object has the same keys.
     */
    public JSONObject exportAppJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("beaconEnabled", beaconEnabled);
            object.put("utilityEnabled", utilityEnabled);
            object.put("themeHidden", themeHidden);
            object.put("themeSelected", themeSelected);
            object.put("theme", theme);
            object.put("extendedGateway", extendedGateway);
            object.put("enoceanBarcode", enoceanBarcode);
            object.put("googlePlayServices", googlePlayServices);
            object.put("gatewayConfigV2", gatewayConfigV2);
            object.put("debugMode", debugMode);
            object.put("developerMode", developerMode);
            object.put("expertMode", expertMode);
            object.put("gatewaysEnabled", gatewaysEnabled);
            object.put("popoverMode", popoverMode);
            object.put("suppressDiscovery", suppressDiscovery);
            object.put("rememberLastNetwork", rememberLastNetwork);
            object.put("touchEnabled", touchEnabled);
            object.put("networkIconsEnabled", networkIconsEnabled);
            object.put("externalGatewayEnabled", externalGatewayEnabled);
            object.put("useExternalScanner", useExternalScanner);
            object.put("helpDisabled", helpDisabled);
            object.put("viewMode", viewMode);
            object.put("vendorFilter", vendorFilter);
            object.put("extra", extra);
            object.put("updateChannel", updateChannel);
            object.put("language", language);
            object.put("lastUpdateVersion", lastUpdateVersion);
            object.put("lastMotd", lastMotd);
            object.put("email", email);
            object.put("token", token);
            object.put("adminKey", adminKey);
            object.put("cloudInitTime", cloudInitTime);
            object.put("cloudConfig", cloudConfig);
            object.put("gatewayOptions", gatewayOptions);
            JSONArray intervals = new JSONArray();
            synchronized (recentIntervals) {
                for (Integer seconds : recentIntervals) {
                    intervals.put(seconds);
                }
            }
            object.put("recentIntervals", intervals);
            JSONArray presets = new JSONArray();
            synchronized (colorPresets) {
                for (Paint2 preset : colorPresets) {
                    presets.put(preset.toJson());
                }
            }
            object.put("colorPresets", presets);
            Profile p = profile;
            if (p != null) {
                object.put("profile", p.toJson());
            }
            JSONArray sites = new JSONArray();
            for (Site site : getSites()) {
                sites.put(site.toJson());
            }
            object.put("sites", sites);
            Network2 current = currentNetwork;
            if (current != null && !current.isDemoNetwork()) {
                object.put("currentNetwork", current.placeIdValue);
            }
        } catch (JSONException e) {
            Log2.error("Domain export " + e, e);
        }
        return object;
    }

    /**
     * Reads the settings that exportAppJson writes; null leaves everything as it is. Networks are
     * not touched, see applyAppSettings.
     */
    public void loadAppJson(JSONObject app) {
        if (app == null) {
            return;
        }
        beaconEnabled = app.optBoolean("beaconEnabled", beaconEnabled);
        utilityEnabled = app.optBoolean("utilityEnabled", utilityEnabled);
        themeHidden = app.optBoolean("themeHidden", themeHidden);
        themeSelected = app.optBoolean("themeSelected", themeSelected);
        theme = app.optInt("theme", theme);
        extendedGateway = app.optBoolean("extendedGateway", extendedGateway);
        enoceanBarcode = app.optBoolean("enoceanBarcode", enoceanBarcode);
        googlePlayServices = app.optBoolean("googlePlayServices", googlePlayServices);
        gatewayConfigV2 = app.optBoolean("gatewayConfigV2", gatewayConfigV2);
        debugMode = app.optBoolean("debugMode", debugMode);
        developerMode = app.optBoolean("developerMode", developerMode);
        expertMode = app.optBoolean("expertMode", expertMode);
        gatewaysEnabled = app.optBoolean("gatewaysEnabled", gatewaysEnabled);
        popoverMode = app.optBoolean("popoverMode", popoverMode);
        suppressDiscovery = app.optBoolean("suppressDiscovery", suppressDiscovery);
        rememberLastNetwork = app.optBoolean("rememberLastNetwork", rememberLastNetwork);
        touchEnabled = app.optBoolean("touchEnabled", touchEnabled);
        networkIconsEnabled = app.optBoolean("networkIconsEnabled", networkIconsEnabled);
        externalGatewayEnabled = app.optBoolean("externalGatewayEnabled", externalGatewayEnabled);
        useExternalScanner = app.optBoolean("useExternalScanner", useExternalScanner);
        helpDisabled = app.optBoolean("helpDisabled", helpDisabled);
        viewMode = app.optInt("viewMode", viewMode);
        vendorFilter = app.optString("vendorFilter", vendorFilter);
        extra = app.optInt("extra", extra);
        updateChannel = app.optString("updateChannel", updateChannel);
        language = app.optString("language", language);
        lastUpdateVersion = app.optString("lastUpdateVersion", lastUpdateVersion);
        lastMotd = app.optLong("lastMotd", lastMotd);
        email = app.optString("email", email);
        token = app.optString("token", token);
        adminKey = app.optString("adminKey", adminKey);
        cloudInitTime = app.optLong("cloudInitTime", cloudInitTime);
        JSONObject config = app.optJSONObject("cloudConfig");
        if (config != null) {
            cloudConfig = config;
            JSONArray keys = config.optJSONArray("publicKeys");
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    addPublicKey(NetworkKey.fromJson(keys.optJSONObject(i)), true);
                }
            }
        }
        JSONObject options = app.optJSONObject("gatewayOptions");
        if (options != null) {
            gatewayOptions = options;
        }
        JSONArray intervals = app.optJSONArray("recentIntervals");
        if (intervals != null) {
            synchronized (recentIntervals) {
                recentIntervals.clear();
                for (int i = 0; i < intervals.length(); i++) {
                    recentIntervals.add(intervals.optInt(i));
                }
            }
        }
        JSONArray presets = app.optJSONArray("colorPresets");
        if (presets != null) {
            synchronized (colorPresets) {
                colorPresets.clear();
                for (int i = 0; i < presets.length(); i++) {
                    JSONObject item = presets.optJSONObject(i);
                    if (item != null) {
                        Paint2 preset = new Paint2(this);
                        preset.hue = (float) item.optDouble("hue", 0);
                        preset.saturation = (float) item.optDouble("sat", 1);
                        colorPresets.add(preset);
                    }
                }
            }
        }
        JSONObject profileJson = app.optJSONObject("profile");
        if (profileJson != null) {
            Profile p = new Profile(this);
            p.loadJson(profileJson);
            profile = p;
            session = p.sessionToken;
            loggedIn = p.sessionToken != null;
        }
    }

    /**
     * The parts of the settings that refer to networks, once they are loaded: the sites with their
     * networks and the remembered current network.
     */
    public void applyAppSettings(JSONObject app) {
        if (app == null) {
            return;
        }
        JSONArray sites = app.optJSONArray("sites");
        if (sites != null) {
            synchronized (siteList) {
                siteList.clear();
                for (int i = 0; i < sites.length(); i++) {
                    siteList.add(Site.fromJson(sites.optJSONObject(i), this, true));
                }
            }
        }
        int placeId = app.optInt("currentNetwork", 0);
        if (rememberLastNetwork && placeId > 0) {
            Network2 network = findNetworkByPlace(placeId);
            if (network != null) {
                currentNetwork = network;
            }
        }
    }

    // ----- Networks and sites -----

    public List<Network2> getNetworks() {
        synchronized (networks) {
            return new ArrayList<>(networks);
        }
    }

    public List<Site> getSites() {
        synchronized (siteList) {
            return new ArrayList<>(siteList);
        }
    }

    /**
     * A new network with the next free place id. It is not in the domain until addNetwork.
     */
    public Network2 createNetwork() {
        int placeId;
        synchronized (networks) {
            do {
                placeId = nextId++;
            } while (findNetworkByPlace(placeId) != null || new File(getDataDir(), "place" + placeId).exists());
        }
        return new Network2(this, placeId);
    }

    public void addNetwork(Network2 network) {
        if (network == null) {
            return;
        }
        synchronized (networks) {
            if (networks.contains(network)) {
                return;
            }
            networks.add(network);
        }
        network.setTimerEnabled(true);
        Profile p = profile;
        if (p != null) {
            p.load();
        }
        dispatch(25, network);
    }

    /**
     * Called by Network2.removeNetwork once the network has left the list: the invitations are
     * linked again and the settings saved.
     */
    public void onNetworkRemoved() {
        Profile p = profile;
        if (p != null) {
            p.load();
        }
        save();
    }

    /**
     * The network with the cloud id, or else with the uuid.
     */
    public Network2 findNetwork(String id) {
        if (id == null) {
            return null;
        }
        for (Network2 network : getNetworks()) {
            if (id.equals(network.networkId)) {
                return network;
            }
        }
        for (Network2 network : getNetworks()) {
            if (id.equals(network.uuid)) {
                return network;
            }
        }
        return null;
    }

    /**
     * As findNetwork; with orCurrent a missing (or null) id gives the current network instead.
     */
    public Network2 getNetwork(String id, boolean orCurrent) {
        Network2 network = findNetwork(id);
        return network == null && orCurrent ? currentNetwork : network;
    }

    public Network2 findNetworkByPlace(int placeId) {
        synchronized (networks) {
            for (Network2 network : networks) {
                if (network.placeIdValue == placeId) {
                    return network;
                }
            }
        }
        return null;
    }

    /**
     * The first network with the name; with includeDemo the demo network counts too.
     */
    public Network2 findNetworkByName(String name, boolean includeDemo) {
        if (name == null) {
            return null;
        }
        for (Network2 network : getNetworks()) {
            if (name.equals(network.name)) {
                return network;
            }
        }
        Network2 demo = demoNetwork;
        if (includeDemo && demo != null && name.equals(demo.name)) {
            return demo;
        }
        return null;
    }

    /**
     * The demo network, made on first use: a loaded regular-grade network of the demo type that
     * is never saved or synchronized.
     */
    public synchronized Network2 getDemoNetwork() {
        if (demoNetwork == null) {
            Network2 demo = new Network2(this, 0);
            demo.networkType = NetworkType.NetworkTypeDemo;
            demo.initializeNew(FirmwareGrade.FirmwareGradeRegular);
            demo.name = "Demo";
            demoNetwork = demo;
        }
        return demoNetwork;
    }

    /**
     * Stops working with the network: it is deactivated and stops being the current network.
     */
    public void closeNetwork(Network2 network) {
        if (network == null) {
            return;
        }
        network.deactivate();
        if (currentNetwork == network) {
            currentNetwork = null;
        }
    }

    /**
     * Networks leave their running state and nothing is current any more.
     */
    public void resetState() {
        for (Network2 network : getNetworks()) {
            network.deactivate();
        }
        Network2 demo = demoNetwork;
        if (demo != null) {
            demo.deactivate();
        }
        currentNetwork = null;
        currentSite = null;
    }

    /** Stops the refresh timers (Network2.setTimerEnabled) of the networks about to be forgotten. */
    private void stopTimers() {
        for (Network2 network : networks) {
            network.setTimerEnabled(false);
        }
    }

    /**
     * Forgets the networks, sites and fixture infos held in memory; the files stay.
     */
    public void clearData() {
        synchronized (networks) {
            stopTimers();
            networks.clear();
        }
        synchronized (siteList) {
            siteList.clear();
        }
        synchronized (fixtures) {
            fixtures.clear();
        }
        demoNetwork = null;
    }

    // ----- Profile and cloud -----

    /**
     * Signs the profile in (null signs out): its session becomes the domain's, its invitations
     * are linked, the settings saved and listeners told with event 36.
     */
    public void setProfile(Profile p) {
        profile = p;
        session = p != null ? p.sessionToken : null;
        loggedIn = p != null && p.sessionToken != null;
        if (p != null) {
            p.load();
        }
        save();
        dispatch(36, this);
    }

    /**
     * Another cloud server holds other accounts: the profile is signed out and the cloud data of
     * the old server dropped.
     */
    public void onCloudServerChanged() {
        cloudConfig = null;
        cloudInitTime = 0;
        synchronized (publicKeys) {
            publicKeys.clear();
        }
        setProfile(null);
    }

    /**
     * True while a network synchronizes, so the cloud connection stays up when the app stops.
     */
    public boolean isCloudKeptAlive() {
        for (Network2 network : getNetworks()) {
            if (network.isSyncing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the cloud init (public keys, firmware versions, the firmware images that changed); the
     * callback hears whether it succeeded.
     */
    public void refresh(BooleanCallback callback) {
        CloudConnector connector = cloudConnector;
        if (connector == null) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        connector.getWithChannel("init", "init", 2, new CloudInitCallback(this, ok -> {
            updateFirmwareInfo();
            if (callback != null) {
                callback.onResult(ok);
            }
        }));
    }

    /**
     * Adds a public key from the cloud; replace drops a key with the same id first.
     */
    public void addPublicKey(NetworkKey key, boolean replace) {
        if (key == null) {
            return;
        }
        synchronized (publicKeys) {
            for (int i = publicKeys.size() - 1; i >= 0; i--) {
                NetworkKey other = publicKeys.get(i);
                if (other.id == key.id) {
                    if (!replace) {
                        return;
                    }
                    publicKeys.remove(i);
                }
            }
            publicKeys.add(key);
        }
    }

    public NetworkKey getNetworkKey(int keyId) {
        synchronized (publicKeys) {
            for (NetworkKey key : publicKeys) {
                if (key.id == keyId) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * First step of taking a gateway off a network: gets the gateway's status from the Rigado
     * cloud (by gateway id, or by the network token that names it); the callback gets it to clear
     * the network's identity and send it back. Without the Rigado connector the callback gets
     * ResultFailed.
     */
    public void deleteGateway(String gatewayId, ResultCallback callback) {
        RigadoConnector connector = casa.rigadoConnector;
        if (connector == null) {
            callback.onResult(ResultCode.ResultFailed, null);
            return;
        }
        connector.getGateways(gatewayId, callback);
    }

    public void setGatewayOptions(String name, JSONObject options) {
        try {
            gatewayOptions.put(name, options);
        } catch (JSONException e) {
            Log2.error("setGatewayOptions " + name + " " + e, e);
        }
        save();
        dispatch(36, this);
    }

    /**
     * The current network or site changed: the settings are saved and listeners told.
     */
    public void notifyChanged() {
        save();
        dispatch(36, this);
    }

    // ----- Devices -----

    public boolean isIgnored(Device device) {
        if (device == null || device.getAddress2() == null) {
            return false;
        }
        synchronized (ignoredDevices) {
            return ignoredDevices.contains(device.getAddress2().toHex());
        }
    }

    /**
     * Devices of the current network are preferred.
     */
    public boolean isPreferredDevice(Device device) {
        Network2 current = currentNetwork;
        return device != null && current != null && device.getNetwork() == current;
    }

    /**
     * A device with a unit id attaches to the unit with that id in its network.
     */
    public void updateDevice(BtDevice device) {
        Network2 network = device != null ? device.network : null;
        if (network == null || device.unitId <= 0) {
            return;
        }
        Unit unit = network.findUnitById(device.unitId);
        if (unit != null) {
            unit.setDevice(device);
        }
    }

    // ----- Fixture infos -----

    public List<FixtureInfo> getFixtures() {
        synchronized (fixtures) {
            return new ArrayList<>(fixtures);
        }
    }

    /**
     * The fixture info with the id, never null: a new one is read from the fixture cache, or else
     * loaded from the cloud while the caller gets it unloaded.
     */
    public FixtureInfo getFixtureInfo(int id) {
        FixtureInfo info;
        synchronized (fixtures) {
            for (FixtureInfo fixture : fixtures) {
                if (fixture.id == id) {
                    return fixture;
                }
            }
            info = new FixtureInfo(casa, id);
            fixtures.add(info);
        }
        JSONObject cached = UiUtils.readJson(fixtureFile(id));
        if (cached != null) {
            info.applyJson(cached);
            info.status = FixtureStatus.FixtureStatusLoaded;
            info.lastUpdated = fixtureFile(id).lastModified();
        } else {
            loadFixture(info, null);
        }
        return info;
    }

    private File fixtureFile(int id) {
        return new File(new File(getDataDir(), "fixtures"), id + ".plist");
    }

    /**
     * Loads the fixture info from the cloud (GET fixture/&lt;id&gt;) and keeps a copy in the
     * fixture cache. Listeners hear event 2 when it is loaded or unknown to the cloud; the
     * callback gets the result code and the fixture info.
     */
    public void loadFixture(final FixtureInfo fixture, final ResultCallback callback) {
        CloudConnector connector = cloudConnector;
        if (fixture == null || connector == null) {
            if (callback != null) {
                callback.onResult(ResultCode.ResultFailed, fixture);
            }
            return;
        }
        connector.busy = true;
        connector.getWithChannel("fixture/" + fixture.id, "loadFixture", 2, (code, result) -> {
            if (code == ResultCode.ResultOk && result instanceof JSONObject) {
                JSONObject json = (JSONObject) result;
                fixture.applyJson(json);
                fixture.status = FixtureStatus.FixtureStatusLoaded;
                fixture.lastUpdated = System.currentTimeMillis();
                if (!readOnly) {
                    UiUtils.writeJson(fixtureFile(fixture.id), json);
                }
                dispatch(2, fixture);
            } else if (code == ResultCode.ResultNotFound) {
                fixture.status = FixtureStatus.FixtureStatusNotFound;
                fixture.lastUpdated = System.currentTimeMillis();
                dispatch(2, fixture);
            }
            if (callback != null) {
                callback.onResult(code, fixture);
            }
        });
    }

    /**
     * Forgets the fixture info and its cached copy.
     */
    public void removeFixture(FixtureInfo fixture, ResultCallback callback) {
        boolean removed;
        synchronized (fixtures) {
            removed = fixtures.remove(fixture);
        }
        if (removed && !readOnly) {
            UiUtils.deleteFile(fixtureFile(fixture.id));
        }
        if (callback != null) {
            callback.onResult(removed ? ResultCode.ResultOk : ResultCode.ResultFailed, fixture);
        }
    }

    /**
     * Loads every fixture info from the cloud again.
     */
    public void updateFixtures() {
        for (FixtureInfo fixture : getFixtures()) {
            loadFixture(fixture, null);
        }
    }

    // ----- Firmware -----

    public File getFirmwareFile(FirmwareGrade grade) {
        return new File(getDataDir(), "firmware" + grade.ordinal() + ".bin");
    }

    /**
     * The firmware image of the grade that the app holds, read from its file on first use; null
     * when there is none or it does not pass its checksum.
     */
    public FirmwarePackage getFirmwarePackage(FirmwareGrade grade) {
        synchronized (firmwarePackages) {
            FirmwarePackage cached = firmwarePackages.get(grade);
            if (cached != null) {
                return cached;
            }
        }
        File file = getFirmwareFile(grade);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            FirmwarePackage firmwarePackage = new FirmwarePackage(UiUtils.readAll(in));
            if (!firmwarePackage.passed) {
                return null;
            }
            synchronized (firmwarePackages) {
                firmwarePackages.put(grade, firmwarePackage);
            }
            return firmwarePackage;
        } catch (IOException | RuntimeException e) {
            Log2.error("read firmware " + file + " " + e, e);
            return null;
        }
    }

    /**
     * Downloads the firmware image of the grade (GET firmware/&lt;grade ordinal&gt;, on the update
     * channel) and keeps it in its file. The callback gets the package, or null when the download
     * failed or the image does not pass its checksum.
     */
    public void loadFirmware(final FirmwareGrade grade, final FirmwareCallback callback) {
        CloudConnector connector = cloudConnector;
        if (connector == null) {
            if (callback != null) {
                callback.onFirmware(null);
            }
            return;
        }
        connector.busy = true;
        connector.getWithChannel("firmware/" + grade.ordinal(), "loadFirmware", 1, (code, result) -> {
            FirmwarePackage firmwarePackage = null;
            if (code == ResultCode.ResultOk && result instanceof byte[]) {
                byte[] data = (byte[]) result;
                try {
                    FirmwarePackage parsed = new FirmwarePackage(data);
                    if (parsed.passed) {
                        firmwarePackage = parsed;
                    }
                } catch (RuntimeException e) {
                    Log2.error("loadFirmware " + grade + " " + e, e);
                }
                if (firmwarePackage != null) {
                    if (!readOnly) {
                        writeFile(getFirmwareFile(grade), data);
                    }
                    synchronized (firmwarePackages) {
                        firmwarePackages.put(grade, firmwarePackage);
                    }
                    updateFirmwareInfo();
                }
            }
            if (callback != null) {
                callback.onFirmware(firmwarePackage);
            }
        });
    }

    /**
     * Gives the firmware image of the grade to the callback: the one held, or else a downloaded
     * one; null when there is none.
     */
    public void fetchFirmware(FirmwareGrade grade, FirmwareCallback callback) {
        FirmwarePackage cached = getFirmwarePackage(grade);
        if (cached != null) {
            callback.onFirmware(cached);
            return;
        }
        loadFirmware(grade, callback);
    }

    /**
     * The version of the regular firmware image held, as text; null without one.
     */
    public String getFirmwareVersionName() {
        return currentFirmwareVersion > 0 ? UiUtils.formatVersion(currentFirmwareVersion) : null;
    }

    private void updateFirmwareInfo() {
        FirmwarePackage regular = getFirmwarePackage(FirmwareGrade.FirmwareGradeRegular);
        currentFirmwareVersion = regular != null ? regular.version & 0xffff : 0;
        JSONObject config = cloudConfig;
        if (config != null) {
            latestFirmwareVersion = config.optInt("firmware", latestFirmwareVersion);
        }
        updateFirmwareVersion = latestFirmwareVersion > currentFirmwareVersion
                ? UiUtils.formatVersion(latestFirmwareVersion) : null;
    }

    private static void writeFile(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log2.error("write " + file + " " + e, e);
        }
    }

    // ----- Brand, theme and settings -----

    /**
     * True when the app's brand is one of the vendors.
     */
    public boolean hasFeature(Profile.Vendor... vendors) {
        return branding.hasFeature(vendors);
    }

    /**
     * The chosen theme id, -1 while none is chosen.
     */
    public int getTheme() {
        return theme;
    }

    public void setTheme(int themeId) {
        if (themeId != theme || !themeSelected) {
            theme = themeId;
            themeSelected = true;
            save();
        }
    }

    /**
     * Theme ids are the low byte of a vendor id; the Northgate theme is not valid while hidden.
     */
    public boolean isValidTheme(int themeId) {
        return themeId >= 0 && themeId <= 0xff && !(themeHidden && themeId == THEME_NORTHGATE);
    }

    public boolean isDarkTheme() {
        return hasFeature(Profile.Vendor.SylvaniaDark, Profile.Vendor.Coelux);
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int mode) {
        if (mode != viewMode) {
            viewMode = mode;
            save();
        }
    }

    public boolean isHelpDisabled() {
        return helpDisabled;
    }

    /**
     * The SkyLux brand centres its scanner title, so the scanner buttons move aside.
     */
    public boolean shiftScannerButtons() {
        return hasFeature(Profile.Vendor.SkyLux);
    }

    public boolean hideGateways() {
        return !gatewaysEnabled;
    }

    /**
     * True when the device is on a wired (Ethernet) network.
     */
    public boolean isLanAvailable() {
        ConnectivityManager manager = (ConnectivityManager) casa.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active != null ? manager.getNetworkCapabilities(active) : null;
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    // ----- AppHandlers: the domain acts through its current network -----

    @Override
    public void markChanged() {
        save();
    }

    /**
     * Saves the settings and every network, and synchronizes the networks that need it.
     */
    @Override
    public void exportAndSync() {
        save();
        for (Network2 network : getNetworks()) {
            network.exportAndSync();
        }
    }

    @Override
    public void setLevel(float level) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setLevel(level);
        }
    }

    @Override
    public void setColorTemperature(int colorTemperature) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setColorTemperature(colorTemperature);
        }
    }

    @Override
    public void setTint(float tint) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setTint(tint);
        }
    }

    @Override
    public void setMode(int mode) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setMode(mode);
        }
    }

    @Override
    public void setColorXY(float x, float y) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setColorXY(x, y);
        }
    }

    @Override
    public void setDelay(float delay) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setDelay(delay);
        }
    }

    @Override
    public void setSaturation(float saturation) {
        Network2 network = currentNetwork;
        if (network != null) {
            network.setSaturation(saturation);
        }
    }

    @Override
    public void stop() {
        Network2 network = currentNetwork;
        if (network != null) {
            network.stop();
        }
    }

    /**
     * Back to a fresh install's state in memory: settings to their defaults, signed out, no
     * ignored devices, no cloud data; the settings files are written again and listeners told.
     * The caller clears the networks and the data directory.
     */
    @Override
    public void reset() {
        applyDefaults();
        profile = null;
        session = null;
        loggedIn = false;
        cloudConfig = null;
        cloudInitTime = 0;
        currentFirmwareVersion = 0;
        latestFirmwareVersion = 0;
        updateFirmwareVersion = null;
        synchronized (ignoredDevices) {
            ignoredDevices.clear();
        }
        synchronized (publicKeys) {
            publicKeys.clear();
        }
        synchronized (firmwarePackages) {
            firmwarePackages.clear();
        }
        demoNetwork = null;
        currentNetwork = null;
        currentSite = null;
        save();
        saveIgnoredDevices();
        dispatch(36, this);
    }

    @Override
    public List<Unit> getDisplayUnits() {
        Network2 network = currentNetwork;
        return network != null ? network.getDisplayUnits() : new ArrayList<>();
    }

    @Override
    public void writeSummary(JSONObject root) throws JSONException {
        Profile p = profile;
        if (p != null) {
            root.put("user", p.userId);
        }
        root.put("networks", getNetworks().size());
        root.put("sites", getSites().size());
        root.put("vendor", branding.vendor.name());
    }

    @Override
    public String toString() {
        return "Domain(" + branding.vendor + ", " + networks.size() + " networks)";
    }
}
