/*
 * Holds one lighting network's whole model: units, the grid of cells, scenes, events, photos,
 * images, circadian profiles, settings and keys. It moves that model between three forms: the JSON
 * read by loadFromJson and loadNetworkState, the config.plist file written by saveToDisk, and the
 * cloud, reached through the synchronize, advanceSync and onSyncResult state machine that runs on
 * the AppHandlers handler thread. Edits call notifyChanged, which sets changed, stamps
 * lastChangeTime and makes a save due through markChanged; exportAndSynchronize later writes the
 * file and, for managers, starts a sync. New ids for scenes, events, units, circadian profiles and
 * groups come from counters guarded by lock that wrap back to 1 past their limit; scene, event,
 * unit and profile wraps also start a new generation, which resets revisions. Secrets are masked
 * in log lines and in the diagnostic export.
 */
package app.control;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import lighting.core.device.NetworkController;
import lighting.core.device.VirtualDevice;
import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ProgressIndicator;
import app.core.bluetooth.Device;
import lighting.core.device.bluetooth.ConflictResolver;
import lighting.core.device.bluetooth.legacy.LegacyDevice;
import lighting.core.device.cloud.CreateNetworkSuccess;
import lighting.core.device.cloud.ImageUploadFailure;
import lighting.core.device.cloud.ImageUploadSuccess;
import lighting.core.device.cloud.LoginFailure;
import lighting.core.device.cloud.LoginSuccess;
import lighting.core.device.cloud.ResolveNetworkHandler;
import app.cloud.request.CloudRequest;
import app.cloud.request.CreateNetworkErrorCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.cloud.request.SyncNetworkErrorCallback;
import lighting.core.device.cloud.SyncNetworkSuccess;
import app.dali.device.GatewayDevice;
import app.dali.device.NetworkTask;
import app.pages.CloudSyncListener;
import lighting.core.ui.ConflictNoListener;
import lighting.core.ui.ConflictPage;
import lighting.core.ui.ConflictPollTask;
import lighting.core.ui.ConflictYesListener;
import app.pages.NetworkUpdater;
import app.util.ErrorLog;
import app.util.Log2;
import app.util.UiUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppHandlers for dispatch and the shared handler; Comparable sorts networks online first
 * and then by name, and ItemIcon and ColorSource2 let UI code show the network as an item and send
 * level, color and mode commands, which go straight to the NetworkController with no unit given.
 */
public class Network2 extends AppHandlers implements Comparable, ItemIcon, ColorSource2 {
    /**
     * Option bits stored as the gateway's "options" value; isDemo, isOpen and isClosed test bits
     * 1, 2 and 4, and the setters change masks through setBits.
     */
    public int settingsFlags;
    public boolean notify;
    public boolean externalBridgeEnabled;
    public String externalBridgeURL;
    /**
     * Extra gateway values read from the "gateway" object; exportGateway writes gwT1 and gwT2 into
     * it as T1 and T2 before exporting it.
     */
    public JSONObject gatewayValues;
    /**
     * Cursor into images for the upload and download stages, so each re-entry of advanceSync or
     * downloadImages continues after the last image handled; each stage sets it back to 0 when it
     * begins.
     */
    public int imageSyncIndex;
    public String loginPassword;
    public String guestPassword;
    public String managerPassword;
    public BitmapSource2 networkImage;
    /**
     * Task created by setTimerEnabled; null while no timer runs, which is how a second timer is
     * avoided.
     */
    public NetworkTask refreshTimer;
    public String networkId;
    /**
     * Set when synchronize is called while a sync is running; finishSyncCycle then starts one more
     * sync.
     */
    public boolean syncPending;
    public String uuid;
    /**
     * Stamped by notifyChanged; a finished sync clears changed only when lastExportTime is later
     * than this.
     */
    public long lastChangeTime;
    /**
     * Time when a save is due, set 3000 ms ahead by markChanged and cleared to 0 by
     * exportAndSynchronize.
     */
    public long saveDueTime;
    /**
     * Stamped at each exportAndSynchronize on the handler thread, before the save and the sync
     * start.
     */
    public long lastExportTime;
    /**
     * Two 8-bit channel numbers in one short: the low byte is read by matchesChannel, the high
     * byte by getUnitChannel; for example 0x1E05 holds 5 and 30.
     */
    public short channels;
    public long lastSyncTime;
    public int revision;
    public long lastUpdateNotify;
    public int gwT1;
    public int lastUsedProtocol;
    public int gwT2;
    public boolean syncRequested;
    public int syncRetries;
    public byte[] visitorKey;
    public byte[] managerKey;
    public String name;
    public String email;
    public String hueMac;
    public String hueUsername;
    public boolean started;
    public boolean changed;
    /**
     * Set by markNotFound for a network whose status is NotFound; makes the first sync stage look
     * the network up by uuid before logging in.
     */
    public boolean needsResolve;
    /**
     * Forces the next sync to log in again, even with a session; set by setLoginPassword and by
     * loadFromJson when the type goes from Open to Protected.
     */
    public boolean needsRelogin;
    /**
     * When a sync finishes with this set and the network is started, the controller is disabled
     * and enabled again after the conflict resolver is marked dirty.
     */
    public boolean restartAfterSync;
    public boolean allowPrototypes;
    /**
     * Counted downward before use, so images made here get indexes -1, -2 and so on; it is saved
     * in the state file so indexes stay distinct across restarts.
     */
    public int sequence;
    public Site site;
    public String siteId;
    public NetworkSettings settings;
    /**
     * Cloud session; null means no login is held. Log lines and toString show only whether it is
     * set.
     */
    public String session;
    public KeyList keyStore;
    /**
     * Key list waiting to be applied; exportPublic writes it in place of keyStore while it is set.
     */
    public KeyList keyStorePending;
    public int keyId;
    public PairingSettings securityOptions;
    public String token;
    public String gatewayName;
    /**
     * Guards the next-id counters and generation; id allocation, removal and resetForGeneration
     * all run under it.
     */
    public final Object lock = new Object();
    public AccessRole role;
    public NetworkStatus status;
    public NetworkMode mode;
    public FirmwareGrade grade;
    public SyncState syncState;
    public AccessRole lastSyncRole;
    public NetworkType networkType;
    public final List<Runnable> pendingRunnables;
    public String defaultEmail;
    public final Domain domain;
    public int placeIdValue;
    /**
     * Units in list order; writers lock the list itself, and readers work on copies from
     * getUnitList so concurrent edits cannot break a loop.
     */
    public final List<Unit> units;
    /**
     * Root of the cell tree shown in the UI; unit cells, group cells and the all-units and nearby
     * cells hang below it.
     */
    public final Cell grid;
    public final List<Album> photos;
    public final List<Scene> scenes;
    public final List<BitmapSource2> images;
    public final List<Event> events;
    public final List<CircadianProfile> circadianProfiles;
    /**
     * Callbacks waiting for the running sync; finishSyncCycle takes them all and reports the
     * result to each.
     */
    public final List<BooleanCallback> syncCallbacks;
    public final StateTracker stateTracker;
    /**
     * Bumped by nextGeneration whenever an id counter wraps or an event revision reaches 2000;
     * loadFromJson turns a stored 0 into 1.
     */
    public int generation;
    public double longitude;
    public double latitude;
    public TimeZone timeZone;
    public final NetworkController controller;
    public int nextEventId;
    public int nextSceneId;
    public int nextUnitId;
    public int nextControlId;
    public int nextGroupId;
    public int nextCircadianId;
    public boolean nearbyEnabled;
    public int protocolVersion;
    public boolean syncInProgress;
    /**
     * The user id of the account that made this network as a copy (the extended upgrade); null
     * otherwise.
     */
    public String ownerId;
    /**
     * The stage and progress of the network's firmware update, as a FirmwareUpdateProcess reports
     * them to it; null while no update has run.
     */
    public ProgressIndicator firmwareProgress;

    /**
     * Starts with defaults (denied role, Loading status, private type, protocol 11, all counters
     * 0) until loadFromJson or initializeNew fills the model.
     */
    public Network2(Domain domain, int placeId) {
        super(domain.eventDispatcher);
        role = AccessRole.RoleDenied;
        status = NetworkStatus.NetworkStatusLoading;
        mode = NetworkMode.NetworkMode1M;
        grade = FirmwareGrade.FirmwareGradeRegular;
        syncState = SyncState.STATE_NONE;
        lastSyncRole = AccessRole.RoleDenied;
        networkType = NetworkType.NetworkTypePrivate;
        pendingRunnables = new ArrayList<>();
        defaultEmail = "";
        this.domain = domain;
        this.placeIdValue = placeId;
        units = new ArrayList<>();
        grid = new Cell(this, CellType.CellTypeRoot);
        photos = new ArrayList<>();
        scenes = new ArrayList<>();
        images = new ArrayList<>();
        events = new ArrayList<>();
        circadianProfiles = new ArrayList<>();
        syncCallbacks = new ArrayList<>();
        stateTracker = new StateTracker(this);
        generation = 0;
        longitude = 0.0;
        latitude = 0.0;
        timeZone = null;
        controller = new NetworkController(this);
        nextEventId = 0;
        nextSceneId = 0;
        nextUnitId = 0;
        nextControlId = 0;
        nextGroupId = 0;
        nextCircadianId = 0;
        nearbyEnabled = false;
        // Protocol 11 here; loadFromJson falls back to 2 when the key is missing, and
        // initializeNew picks 5 or 11 by firmware grade.
        protocolVersion = 11;
        syncInProgress = false;
    }

    /**
     * Walks the cell tree after a load and takes out unit cells whose unit no longer exists,
     * without exporting; a null cell is ignored.
     */
    public static void updateCellState(Cell cell) {
        if (cell == null) {
            return;
        }

        // Cells with type ordinals 0 and 2 are walked into recursively; ordinal 1 cells are
        // checked for their unit; any other type is left alone.
        switch (cell.type.ordinal()) {
            case 0:
            case 2:
                for (Cell child : cell.getChildren()) {
                    updateCellState(child);
                }
                return;
            case 1:
                if (cell.unit == null) {
                    // Removed with false so the cleanup does not mark the network changed during a
                    // load.
                    cell.remove(false);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clears runtime state of every unit and scene, such as after the link to the devices is lost;
     * resetTimers decides whether units with a controller notify and whether scenes go through
     * setActive or only have their flag cleared.
     */
    public void resetStates(boolean resetTimers) {
        for (Unit unit : getUnitList()) {
            unit.online = false;
            unit.priority = 0;
            unit.sceneId = 0;
            unit.device = null;
            unit.advStatus = 0;
            if (resetTimers && unit.controller != null) {
                unit.notifyStateChange();
            }
        }
        // Scenes come from a copy, so a scene's setActive may touch the scene list without
        // disturbing this loop.
        for (Scene scene : copyScenes()) {
            if (resetTimers) {
                scene.setActive(false);
            } else {
                scene.active = false;
            }
        }
    }

    /**
     * Looks up an image by its id; ids shorter than 8 characters or null give null when no image
     * has them, so nothing is made for them.
     */
    public BitmapSource2 getOrAddImage(String url) {
        for (BitmapSource2 image : getImages()) {
            String imageId = image.imageId;
            if (imageId != null && imageId.equals(url)) {
                return image;
            }
        }
        if (url != null && url.length() >= 8) {
            BitmapSource2 img = new BitmapSource2(this);
            // A new image gets the next negative index, for example sequence -2 gives index -3,
            // and the add makes a save due.
            img.index = --this.sequence;
            if (!Objects.equals(url, img.imageId)) {
                img.imageId = url;
            }
            markChanged();
            synchronized (this.images) {
                this.images.add(img);
                return img;
            }
        }
        return null;
    }

    /**
     * Only a gateway whose device is a LegacyDevice runs a login once it is ready; with no gateway
     * or any other device the callback gets false on the UI thread.
     */
    public final void requireLogin(BooleanCallback callback) {
        BluetoothGateway gateway = this.controller.gateway;
        if (gateway != null) {
            BtDevice connector = gateway.device;
            if (connector instanceof LegacyDevice) {
                gateway.runWhenReady(new LoginCompletionCallback(this, callback));
                return;
            }
        }
        notifyCallback(callback, false);
    }

    /**
     * Ids of 0 or below never match; the search runs on a copy of the scene list so a concurrent
     * add or remove cannot break it.
     */
    public Scene findSceneById(int id) {
        if (id > 0) {
            for (Scene scene : copyScenes()) {
                if (scene.sceneId == id) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * A null uuid gives null without searching; otherwise the first scene whose uuid equals it is
     * returned.
     */
    public Scene findSceneByUuid(String uuid) {
        if (uuid != null) {
            for (Scene scene : copyScenes()) {
                if (Objects.equals(scene.uuid, uuid)) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * Replaces the profile list from JSON; an entry that is not an object still adds a profile
     * with default values, so list positions follow the array.
     */
    public final void loadCircadianProfiles(JSONArray array) {
        synchronized (this.circadianProfiles) {
            this.circadianProfiles.clear();
        }
        if (array != null) {
            int count = array.length();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    CircadianProfile profile = new CircadianProfile(this);
                    JSONObject object = array.optJSONObject(i);
                    if (object != null) {
                        profile.id = object.optInt("id");
                        profile.revision = object.optInt("revision");
                        profile.name = object.optString("name", null);
                        profile.graph = CircadianCurve.fromJson(object.optJSONObject("graph"));
                        // initGraph runs after the graph is set, so a profile is ready to use once
                        // it is added.
                        profile.initGraph();
                    }
                    synchronized (this.circadianProfiles) {
                        this.circadianProfiles.add(profile);
                    }
                }
            }
        }
    }

    /**
     * Loads the public model through loadFromJson, then the private state that exportState writes:
     * session, password, role, key id, status and counters.
     */
    public final void loadNetworkState(JSONObject object) {
        loadFromJson(object);
        this.changed = object.optBoolean("changed");
        this.lastSyncTime = object.optLong("lastSyncTime");
        this.lastUpdateNotify = object.optLong("lastUpdateNotify");
        int statusValue = object.optInt("status", -1);
        NetworkStatus status = null;
        // A missing or out-of-range status gives null instead of throwing; a stored 2 picks
        // NetworkStatus.VALUES[2].
        if (statusValue >= 0 && statusValue < NetworkStatus.VALUES.length) {
            status = NetworkStatus.VALUES[statusValue];
        }
        this.status = status;
        this.sequence = object.optInt("sequence");
        int fallback;
        // Files without a "role" key fall back to ordinal 3 when "manager" is true and to 1
        // otherwise.
        if (object.optBoolean("manager")) {
            fallback = 3;
        } else {
            fallback = 1;
        }
        this.role = AccessRole.fromOrdinal(object.optInt("role", fallback));
        this.loginPassword = object.optString("loginPassword", null);
        this.session = object.optString("session", null);
        this.keyId = object.optInt("keyID");
    }

    /**
     * Replaces the events from JSON. Scenes must already be loaded, because the older "scenes" id
     * list is resolved through findSceneById; loadFromJson keeps that order.
     */
    public final void loadEvents(JSONArray array) {
        synchronized (this.events) {
            this.events.clear();
        }
        if (array != null) {
            int count = array.length();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Event event = new Event(this);
                    JSONObject object = array.optJSONObject(i);
                    // Null or empty objects leave the event with its defaults, but it is still
                    // added below.
                    if (object != null && object.length() != 0) {
                        event.enabled = object.optBoolean("enabled", true);
                        event.overridePresence = object.optBoolean("overridePresence", false);
                        event.id = object.optInt("id");
                        event.siteId = object.optInt("siteid");
                        event.revision = object.optInt("revision");
                        // A stored revision of 0 becomes 1, the same starting revision
                        // resetForGeneration uses.
                        if (event.revision == 0) {
                            event.revision = 1;
                        }
                        event.startTime = TimeSchedule.fromJson(event.network.domain.casa, object.optJSONObject("startTime"));
                        event.endTime = TimeSchedule.fromJson(event.network.domain.casa, object.optJSONObject("endTime"));
                        int tp = object.optInt("type", 0);
                        EventType evType = null;
                        // A type outside EventType.VALUES leaves the type null.
                        if (tp >= 0 && tp < EventType.VALUES.length) {
                            evType = EventType.VALUES[tp];
                        }
                        event.type = evType;
                        event.duration = object.optInt("duration");
                        event.fadeTime = object.optInt("fadeTime");
                        synchronized (event.sceneEntries) {
                            event.sceneEntries.clear();
                        }
                        // "targets" is preferred whenever the key is present; only when it is
                        // absent are the plain scene ids read, and unknown ids are skipped.
                        JSONArray entries = object.optJSONArray("targets");
                        if (entries != null) {
                            if (entries.length() > 0) {
                                List<SceneEntry> out = event.getTargets();
                                SceneEntry.fromJsonArray(event.network.domain.casa, out, entries, null, null);
                                event.setTargets(out);
                                for (SceneEntry entry : event.getTargets()) {
                                    // Each loaded entry is bound to this network so it can resolve
                                    // what it refers to.
                                    entry.bindNetwork(event.network);
                                }
                            }
                        } else {
                            JSONArray sceneIds = object.optJSONArray("scenes");
                            if (sceneIds != null) {
                                int sceneCount = sceneIds.length();
                                if (sceneCount > 0) {
                                    for (int j = 0; j < sceneCount; j++) {
                                        Scene scene = event.network.findSceneById(sceneIds.optInt(j));
                                        if (scene != null) {
                                            Casa casa = event.network.domain.casa;
                                            synchronized (event.sceneEntries) {
                                                event.sceneEntries.add(new SceneEntry(casa, scene));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    synchronized (this.events) {
                        this.events.add(event);
                    }
                }
            }
        }
    }

    /**
     * Reads config.plist from the network's directory; false when the file is missing or empty.
     */
    public boolean loadConfigFile() {
        JSONObject root = UiUtils.readJson(new File(getNetworkDir(), "config.plist"));
        if (root == null || root.length() <= 0) {
            return false;
        }
        // Images load before the rest, so getOrAddImage in loadFromJson finds stored images by id
        // instead of making new ones with new indexes.
        loadImages(root.optJSONArray("images"));
        loadNetworkState(root);
        return true;
    }

    /**
     * Setting the same token again does nothing; a new one marks the network changed and refreshes
     * the UI.
     */
    public void setToken(String token2) {
        String str = this.token;
        if (!Objects.equals(str, token2)) {
            this.token = token2;
            notifyChanged();
            this.domain.casa.refreshUi();
        }
    }

    @Override
    public Bitmap getIcon() {
        Casa casa = this.domain.casa;
        return BitmapFactory.decodeResource(casa.getResources(), R.drawable.icon_network);
    }

    /**
     * Replaces photos from JSON; units must already be loaded, since each region looks its unit up
     * by id.
     */
    public final void loadPhotos(JSONArray array) {
        synchronized (this.photos) {
            this.photos.clear();
        }
        if (array != null) {
            int count = array.length();
            for (int i = 0; i < count; i++) {
                Album photo = new Album(this);
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    String path = object.optString("image", null);
                    // On a demo network the image value must be a decimal integer string, since
                    // Integer.parseInt throws otherwise; other networks find or make the image by
                    // id.
                    photo.image = photo.network.isDemoNetwork() ? new BitmapSource2(photo.network, Integer.parseInt(path), path) : photo.network.getOrAddImage(path);
                    photo.position = object.optInt("position");
                    photo.height = (float) object.optDouble("height", 0.3);
                    photo.name = object.optString("name", photo.name);
                    JSONArray regionsJson = object.optJSONArray("controls");
                    if (regionsJson != null) {
                        List<Region> tempRegions = photo.getRegions();
                        int regionCount = regionsJson.length();
                        for (int j = 0; j < regionCount; j++) {
                            Network2 network = photo.network;
                            Region region = new Region(network);
                            region.container = photo;
                            JSONObject regionObject = regionsJson.optJSONObject(j);
                            if (regionObject != null) {
                                region.unit = network.findUnitById(regionObject.optInt("unit"));
                                float x = (float) regionObject.optDouble("x", 0.4);
                                float y = (float) regionObject.optDouble("y", 0.4);
                                float width = (float) regionObject.optDouble("width", 0.2);
                                float height = (float) regionObject.optDouble("height", 0.2);
                                // Stored as left, top, right, bottom: x 0.1, y 0.2, width 0.3,
                                // height 0.4 give RectF(0.1, 0.2, 0.4, 0.6); missing values give a
                                // 0.2 square at 0.4, 0.4.
                                region.bounds = new RectF(x, y, width + x, height + y);
                            }
                            tempRegions.add(region);
                        }
                        // The regions are built first and then swapped into photo.regions under
                        // its lock, so readers never see a half-filled list.
                        synchronized (photo.regions) {
                            photo.regions.clear();
                            photo.regions.addAll(tempRegions);
                        }
                    }
                }
                synchronized (this.photos) {
                    this.photos.add(photo);
                }
            }
        }
    }

    /**
     * The log line with name and token is written on every call, changed or not.
     */
    public void setDeviceName(String newName) {
        String str = this.gatewayName;
        if (!Objects.equals(str, newName)) {
            this.gatewayName = newName;
            notifyChanged();
        }
        StringBuilder sb = ErrorLog.newBuilder(" deviceName=");
        sb.append(this.gatewayName);
        sb.append(" token=");
        ErrorLog.appendAndLog(sb, this.token);
    }

    /**
     * Rebuilds the whole model from the public format that exportPublic writes. Order matters:
     * units before the grid and photos, scenes before events and the beacon scene, siteId before
     * resolveSite, and references are resolved last; a null object leaves everything as it is.
     */
    public void loadFromJson(JSONObject object) {
        if (object == null) {
            return;
        }
        this.networkId = object.optString("id", null);
        this.uuid = object.optString("uuid", null);
        JSONObject gatewayObject = object.optJSONObject("gateway");
        if (gatewayObject != null) {
            this.token = gatewayObject.optString("token");
            this.gatewayName = gatewayObject.optString("name");
            this.notify = gatewayObject.optBoolean("notify");
            this.settingsFlags = gatewayObject.optInt("options");
            Object values = gatewayObject.opt("values");
            // A "values" entry that is not an object becomes an empty object.
            this.gatewayValues = (values instanceof JSONObject) ? (JSONObject) values : new JSONObject();
            this.domain.casa.refreshUi();
        }
        int modeValue = object.optInt("mode", 1);
        NetworkMode mode2;
        // Mode defaults to 1; a value outside NetworkMode.VALUES keeps its raw number on
        // NetworkModeUnused.
        if (modeValue >= 0 && modeValue < NetworkMode.VALUES.length) {
            mode2 = NetworkMode.VALUES[modeValue];
        } else {
            mode2 = NetworkMode.NetworkModeUnused;
            mode2.value = modeValue;
        }
        this.mode = mode2;
        this.grade = FirmwareGrade.fromValue(object.optInt("grade", 0));
        this.channels = (short) object.optInt("channels");
        this.revision = object.optInt("revision");
        this.generation = object.optInt("generation");
        if (this.generation == 0) {
            this.generation = 1;
        }
        this.lastUsedProtocol = object.optInt("lastUsedProtocol");
        this.visitorKey = UiUtils.fromHex(object.optString("visitorKey", null));
        this.managerKey = UiUtils.fromHex(object.optString("managerKey", null));
        NetworkType old = this.networkType;
        this.networkType = NetworkType.fromValue(object.optInt("type", -1));
        // Moving from Open to Protected forces a fresh login on the next sync.
        if (old == NetworkType.NetworkTypeOpen && this.networkType == NetworkType.NetworkTypeProtected) {
            this.needsRelogin = true;
        }
        synchronized (this.lock) {
            // Counters are cut to 0..255; a stored 300 becomes 300 & 0xff = 44.
            this.nextSceneId = object.optInt("nextSceneID") & 0xff;
            this.nextUnitId = object.optInt("nextUnitID") & 0xff;
            this.nextEventId = object.optInt("nextEventID") & 0xff;
            this.nextControlId = object.optInt("nextControlID") & 0xff;
            this.nextGroupId = object.optInt("nextGroupID") & 0xff;
        }
        this.protocolVersion = object.optInt("protocolVersion", 2);
        this.name = object.optString("name", null);
        BitmapSource2 bitmapSource2 = getOrAddImage(object.optString("image", null));
        this.networkImage = bitmapSource2;
        if (bitmapSource2 != null) {
            bitmapSource2.network = this;
        }
        // Passwords keep their current value when the key is missing, unlike most fields, which
        // fall back to null.
        this.guestPassword = object.optString("guestPassword", this.guestPassword);
        this.managerPassword = object.optString("managerPassword", this.managerPassword);
        this.email = object.optString("email", null);
        this.hueMac = object.optString("hueMAC", null);
        this.hueUsername = object.optString("hueUsername", null);
        // Saved positions of the all-units and nearby cells; -1 lets updateTopCell and
        // updateNearbyCell choose 1000 and 1001.
        int allUnitPos = object.optInt("allUnitPosition", -1);
        int nearUnitPos = object.optInt("nearUnitPosition", -1);
        String tz = object.optString("timeZone", null);
        this.timeZone = tz != null ? TimeZone.getTimeZone(tz) : null;
        this.longitude = object.optDouble("longitude", 0.0);
        this.latitude = object.optDouble("latitude", 0.0);
        JSONArray unitsArray = object.optJSONArray("units");
        // Units are cleared and rebuilt from the array; a file without "units" leaves the network
        // with none.
        synchronized (this.units) {
            this.units.clear();
        }
        if (unitsArray != null) {
            int size = unitsArray.length();
            for (int i = 0; i < size; i++) {
                Unit unit = new Unit(this);
                unit.importConfig(unitsArray.optJSONObject(i));
                synchronized (this.units) {
                    this.units.add(unit);
                }
            }
        }
        // With this vendor feature the nearby cell is switched off regardless of the file.
        if (this.domain.hasFeature(Profile.Vendor.OktaLite)) {
            this.nearbyEnabled = false;
        } else {
            this.nearbyEnabled = object.optBoolean("nearbyEnabled", true);
        }
        this.allowPrototypes = object.optBoolean("allowPrototypes");
        this.lastSyncRole = AccessRole.fromOrdinal(object.optInt("lastSyncRole"));
        JSONObject gridObject = object.optJSONObject("grid");
        boolean gridValid;
        if (gridObject != null) {
            this.grid.loadFromJson(gridObject);
            gridValid = true;
        } else {
            gridValid = false;
        }
        // A loaded grid counts only if its root is still a root cell with at least one child;
        // otherwise it is rebuilt from the units below.
        if (gridValid) {
            Cell cell = this.grid;
            if (cell.type != CellType.CellTypeRoot || cell.getChildCount() == 0) {
                gridValid = false;
            }
        }
        // The rebuild gives each unit with a smart switch one cell at the unit's own position,
        // without exporting.
        if (!gridValid) {
            for (Cell child : this.grid.getChildren()) {
                child.remove(false);
            }
            for (Unit unit2 : getUnitList()) {
                if (unit2.hasSmartSwitch()) {
                    Cell cell2 = new Cell(unit2);
                    cell2.setPosition(unit2.position, false);
                    this.grid.insertCell(cell2, false);
                }
            }
        }
        // The summary cells are added or removed after the grid is complete, using the positions
        // saved in the file.
        updateTopCell(allUnitPos, false);
        updateNearbyCell(nearUnitPos, false);
        // Photos need units, events need scenes, and the beacon below needs scenes, so this order
        // must stay.
        loadPhotos(object.optJSONArray("photos"));
        loadScenes(object.optJSONArray("scenes"));
        loadEvents(object.optJSONArray("events"));
        loadCircadianProfiles(object.optJSONArray("circadianProfiles"));
        NetworkSettings networkSettings;
        JSONObject settingsObject = object.optJSONObject("settings");
        if (settingsObject != null) {
            networkSettings = new NetworkSettings(this);
            // Settings start at revision 1 when none is stored; control values keep AccessRight's
            // defaults for missing keys.
            networkSettings.revision = settingsObject.optInt("revision", 1);
            networkSettings.beacon = Beacon.fromJson(settingsObject.optJSONObject("beacon"));
            AccessRight ac;
            JSONObject controlObject = settingsObject.optJSONObject("control");
            if (controlObject == null) {
                ac = null;
            } else {
                ac = new AccessRight();
                ac.useLastLevels = controlObject.optBoolean("useLastLevels", ac.useLastLevels);
                ac.startupDuration = controlObject.optInt("startupDuration", ac.startupDuration);
                ac.tapDuration = controlObject.optInt("tapDuration", ac.tapDuration);
                ac.dimDuration = controlObject.optInt("dimDuration", ac.dimDuration);
                ac.behaviour = ManualControlBehaviour.fromValue(controlObject.optInt("behaviour"));
                // A stored behaviour that maps to Default is replaced by TimeoutAlways.
                if (ac.behaviour == ManualControlBehaviour.ManualControlBehaviourDefault) {
                    ac.behaviour = ManualControlBehaviour.ManualControlBehaviourTimeoutAlways;
                }
                ac.enabled = controlObject.optBoolean("enabled", ac.enabled);
                ac.activateTimersAfterStartup = controlObject.optBoolean("activateTimersAfterStartup", ac.activateTimersAfterStartup);
                ac.fadeout = controlObject.optInt("fadeout", ac.fadeout);
                JSONArray weekdays = controlObject.optJSONArray("weekdays");
                // Weekday data is read only when at least 7 entries exist; entries fill
                // ac.weekdays in order.
                if (weekdays != null && weekdays.length() >= 7) {
                    int i2 = 0;
                    for (WeekdaySettings wds : ac.weekdays) {
                        if (i2 < weekdays.length()) {
                            JSONObject day = weekdays.optJSONObject(i2);
                            i2++;
                            if (day != null) {
                                int weekday = day.optInt("weekday");
                                Weekday[] values = Weekday.values();
                                int i3 = 0;
                                Weekday weekday2;
                                while (true) {
                                    // The stored number is matched against the weight of the first
                                    // seven Weekday values; no match picks Sunday.
                                    if (i3 >= 7) {
                                        weekday2 = Weekday.TimeWeekdaySun;
                                        break;
                                    }
                                    weekday2 = values[i3];
                                    if (weekday2.weight == weekday) {
                                        break;
                                    }
                                    i3++;
                                }
                                wds.weekday = weekday2;
                                wds.startHour = day.optInt("dayStart");
                                wds.endHour = day.optInt("dayEnd");
                                wds.dayTimeout = day.optInt("dayTimeout");
                                wds.nightTimeout = day.optInt("nightTimeout");
                            }
                        }
                    }
                }
            }
            networkSettings.control = ac;
            Beacon beacon = networkSettings.beacon;
            if (beacon != null) {
                int beaconSceneId = beacon.sceneId;
                // The beacon's scene object is looked up only for ids above 0; otherwise the field
                // keeps what Beacon.fromJson gave it.
                if (beaconSceneId > 0) {
                    beacon.scene = findSceneById(beaconSceneId);
                }
            }
        } else {
            networkSettings = null;
        }
        this.settings = networkSettings;
        // Only a loaded grid needs the cleanup; a rebuilt grid already holds just current units.
        if (gridValid) {
            updateCellState(this.grid);
        }
        // Laid out without exporting, so loading does not make a save due.
        this.grid.layout(0, false);
        this.siteId = object.optString("site", null);
        // Older files use "siteid"; an empty id is turned into null so resolveSite sees no site.
        if (this.siteId == null) {
            this.siteId = object.optString("siteid", null);
        }
        String currentSiteId = this.siteId;
        if (currentSiteId != null && currentSiteId.isEmpty()) {
            this.siteId = null;
        }
        JSONObject t2 = object.optJSONObject("keyStore");
        if (t2 != null) {
            // The stored key list is loaded into the existing store, made here if needed; a
            // pending list is replaced only when the file has one.
            getKeyStore().load(t2);
        }
        JSONObject t3 = object.optJSONObject("keyStorePending");
        if (t3 != null) {
            KeyList local2 = new KeyList(this);
            this.keyStorePending = local2;
            local2.load(t3);
        }
        JSONObject securityObject = object.optJSONObject("securityOptions");
        PairingSettings securityOptions2;
        // No "securityOptions" leaves the field null; getSecurityOptions then hands out a default
        // object.
        if (securityObject == null) {
            securityOptions2 = null;
        } else {
            securityOptions2 = new PairingSettings();
            securityOptions2.revision = securityObject.optInt("revision");
            securityOptions2.payloadSize = securityObject.optInt("payloadSize");
            securityOptions2.saturation = (float) securityObject.optDouble("saturation");
            securityOptions2.allowUnpair = securityObject.optBoolean("allowUnpair");
            securityOptions2.allowFlickUnpair = securityObject.optBoolean("allowFlickUnpair");
            securityOptions2.allowAdminUnpair = securityObject.optBoolean("allowAdminUnpair");
            securityOptions2.allowUpdates = securityObject.optBoolean("allowUpdates");
            securityOptions2.alwaysVisible = securityObject.optBoolean("alwaysVisible");
            securityOptions2.visibilityTime = securityObject.optInt("visibilityTime");
        }
        this.securityOptions = securityOptions2;
        // Site, controls and scene references are resolved last, once every list they point into
        // is loaded.
        resolveSite();
        for (Unit unit3 : getUnitList()) {
            unit3.releaseControls();
        }
        for (Scene scene : copyScenes()) {
            scene.resolveReferences();
        }
        this.externalBridgeURL = object.optString("externalBridgeURL", null);
        this.externalBridgeEnabled = object.optBoolean("externalBridgeEnabled");
        this.gwT1 = object.optInt("gwT1");
        this.gwT2 = object.optInt("gwT2");
    }

    public void setHueMac(String mac) {
        if (!Objects.equals(mac, this.hueMac)) {
            this.hueMac = mac;
            notifyChanged();
        }
    }

    public final boolean isExtendedFirmware() {
        BluetoothGateway gateway = this.controller.gateway;
        // Extended firmware counts only while a gateway exists and its connect phase is 2.
        return this.grade == FirmwareGrade.FirmwareGradeExtended && gateway != null && gateway.connectPhase == 2;
    }

    /**
     * Replaces scenes from JSON, reading at most 255 entries.
     */
    public final void loadScenes(JSONArray array) {
        synchronized (this.scenes) {
            this.scenes.clear();
        }
        if (array != null) {
            int limit = array.length();
            for (int i = 0; i < limit; i++) {
                if (i >= 255) {
                    return;
                }
                synchronized (this.scenes) {
                    List<Scene> list = this.scenes;
                    Domain domain2 = this.domain;
                    JSONObject jSONObject = array.optJSONObject(i);
                    int tp = jSONObject.optInt("type", -1);
                    SceneType sceneType = SceneType.SceneTypeRegular;
                    // The type picks the scene class: ordinal 1 builds a ChannelScene, 2 a
                    // ControlScene, and anything else, including a missing or out-of-range type, a
                    // RegularScene.
                    if (tp >= 0 && tp < SceneType.ALL_VALUES.length) {
                        sceneType = SceneType.ALL_VALUES[tp];
                    }
                    int ordinal = sceneType.ordinal();
                    Scene builder = ordinal != 1 ?
                            (ordinal != 2 ? new RegularScene(this, domain2) : new ControlScene(
                                    this,
                                    domain2)) : new ChannelScene(this, domain2);
                    builder.loadJson(jSONObject);
                    list.add(builder);
                }
            }
        }
    }

    /**
     * All four masks are set or cleared together, so the gateway options stay consistent.
     */
    public void setAllowUnpair(boolean allow) {
        this.settingsFlags = setBits(this.settingsFlags, 32852, allow);
        this.settingsFlags = setBits(this.settingsFlags, 458760, allow);
        this.settingsFlags = setBits(this.settingsFlags, 128, allow);
        this.settingsFlags = setBits(this.settingsFlags, 32, allow);
    }

    /**
     * Gives the event the next free id and adds it; exportNow also marks the network changed.
     */
    public void addEvent(Event event, boolean exportNow) {
        if (event != null) {
            synchronized (this.events) {
                int t;
                synchronized (this.lock) {
                    t = 0;
                    // Up to 255 tries: the counter is bumped, wraps from 256 to 1 with a new
                    // generation, and the first id no event holds is taken; t stays 0 if every id
                    // is taken.
                    for (int i = 0; i < 255; i++) {
                        if (++this.nextEventId > 255) {
                            nextGeneration();
                            this.nextEventId = 1;
                        }
                        if (findEventById(this.nextEventId) == null) {
                            t = this.nextEventId;
                            break;
                        }
                    }
                }
                event.id = t;
                this.events.add(event);
            }
            if (exportNow) {
                notifyChanged();
            }
        }
    }

    public void setLoginPassword(String pw) {
        String str = this.loginPassword;
        // A new password sets needsRelogin, so the next sync logs in with it.
        if (!Objects.equals(pw, str)) {
            this.loginPassword = pw;
            this.needsRelogin = true;
        }
    }

    public void setName(String name2) {
        String str = this.name;
        // Only a real change marks the network changed and dispatches code 26 with this network,
        // the same code used for status and type changes.
        if (!Objects.equals(name2, str)) {
            this.name = name2;
            notifyChanged();
            dispatch(26, this);
        }
    }

    /**
     * Adding a profile already in the list does nothing; otherwise it gets the next free id by the
     * same scheme as addEvent.
     */
    public void addCircadianProfile(CircadianProfile profile) {
        boolean nextExport;
        synchronized (this.circadianProfiles) {
            if (!this.circadianProfiles.contains(profile)) {
                int tp = 0;
                synchronized (this.lock) {
                    for (int i = 0; i < 255; i++) {
                        if (++this.nextCircadianId > 255) {
                            nextGeneration();
                            this.nextCircadianId = 1;
                        }
                        if (findCircadianById(this.nextCircadianId) == null) {
                            tp = this.nextCircadianId;
                            break;
                        }
                    }
                }
                profile.id = tp;
                this.circadianProfiles.add(profile);
                nextExport = true;
            } else {
                nextExport = false;
            }
        }
        if (nextExport) {
            notifyChanged();
        }
    }

    public void setSession(String session2) {
        String str = this.session;
        if (!Objects.equals(session2, str)) {
            // The log shows only whether a session is set.
            Log2.log(this + " setSession " + (session2 != null ? "******" : "<nil>"));
            this.session = session2;
            // A session change makes a save due but does not set changed, so it alone starts no
            // sync.
            markChanged();
        }
    }

    public void addScene(Scene scene, int groupId, boolean exportNow) {
        // The limit of 255 scenes is checked first; a full list dispatches code 24 and adds
        // nothing.
        if (this.scenes.size() >= 255) {
            dispatch(24, null);
            return;
        }
        if (scene != null) {
            boolean contained;
            synchronized (this.scenes) {
                contained = this.scenes.contains(scene);
            }
            if (!contained) {
                int t;
                synchronized (this.lock) {
                    t = 0;
                    // Same id scheme as addEvent: bump, wrap past 255 to 1 with a new generation,
                    // take the first id no scene holds, 0 if none is free.
                    for (int i = 0; i < 255; i++) {
                        if (++this.nextSceneId > 255) {
                            nextGeneration();
                            this.nextSceneId = 1;
                        }
                        if (findSceneById(this.nextSceneId) == null) {
                            t = this.nextSceneId;
                            break;
                        }
                    }
                }
                int size;
                synchronized (this.scenes) {
                    size = this.scenes.size();
                }
                // The list size is passed to assignId along with the id and group before the scene
                // is added.
                scene.assignId(t, groupId, size, this);
                synchronized (this.scenes) {
                    this.scenes.add(scene);
                }
                if (exportNow) {
                    dispatch(16, scene);
                    notifyChanged();
                }
            }
        }
    }

    /**
     * With doSync, the scenes with a group id above 0 and the events with a site id above 0 are
     * removed, and the new site's scenes whose group is missing here are added as copies; without
     * it only the link changes and a save is made due.
     */
    public void setSite(Site site, boolean doSync) {
        if (this.site != site) {
            Log2.log(this + " setSite " + site + " update=" + doSync);
            List<Event> oldEvents = null;
            List<Scene> oldScenes;
            if (doSync) {
                oldScenes = getSortedScenesForSite();
            } else {
                oldScenes = null;
            }
            if (doSync) {
                oldEvents = getSiteEvents();
            }
            this.site = site;
            // A null site stores an empty siteId, which resolveSite and exportPublic treat as no
            // site.
            this.siteId = site != null ? site.siteId : "";
            if (doSync) {
                for (Scene scene : oldScenes) {
                    removeScene(scene, false);
                }
                for (Event event : oldEvents) {
                    removeEvent(event, false);
                }
                if (this.site != null) {
                    // The old lists are reused to hold the new site's scenes and events.
                    oldScenes.clear();
                    oldEvents.clear();
                    oldScenes.addAll(this.site.getScenes());
                    oldEvents.addAll(this.site.getEvents());
                    for (Scene scene2 : oldScenes) {
                        int oldId = scene2.groupId;
                        if (findGroupById(oldId) == null) {
                            addScene(scene2.createCopy(), oldId, false);
                        }
                    }
                    for (Event event2 : oldEvents) {
                        event2.bindNetwork(this);
                    }
                }
                notifyChanged();
            } else {
                markChanged();
            }
        }
    }

    public void addUnit(Unit unit) {
        // A unit whose device id is already present is ignored.
        if (findUnitById(unit.deviceId) != null) {
            return;
        }
        synchronized (this.units) {
            this.units.add(unit);
        }
        placeUnitInGrid(unit, null);
    }

    public final void askForEmailAndPassword(String email, BooleanCallback callback) {
        // An empty or null email falls back to defaultEmail in the field.
        String preset = (email == null || email.isEmpty()) ? this.defaultEmail : email;
        View dialogLayout = this.domain.casa.getLayoutInflater().inflate(R.layout.dialog_email_password, null);
        EditText emailEdit = (EditText) dialogLayout.findViewById(R.id.email);
        emailEdit.setHint(R.string.placeholder_requiredEmail);
        emailEdit.setText(preset);
        UiUtils.styleEditText(this.domain.casa, emailEdit);
        EditText passwordEdit = (EditText) dialogLayout.findViewById(R.id.epassword);
        passwordEdit.setHint(R.string.placeholder_requiredPassword);
        UiUtils.styleEditText(this.domain.casa, passwordEdit);
        AlertDialog.Builder b2 = UiUtils.createDialogBuilder(this.domain.casa, R.string.msg_loginWithEmail, null, R.string.msg_enterAdminCredentials, null, R.string.btn_ok,
                new EmailLoginClickListener(this, emailEdit, passwordEdit, callback), R.string.btn_cancel, new CancelEmailListener(this,
                        callback));
        b2.setView(dialogLayout);
        UiUtils.showDialog(this.domain.casa, "askForEmailAndPassword", b2, true);
    }

    /**
     * Builds and shows the login dialog; error picks the failure text, relogin asks again for the
     * current key or role, otherwise the text follows the requested role. count above 0 adds a
     * reset-password button.
     */
    public final void askForPassword(boolean error, AccessRole requestedRole, int count, BooleanCallback callback, boolean relogin) {
        UiUtils.dialogShown = false;
        String message;
        int messageId;
        if (error) {
            message = null;
            messageId = R.string.msg_loginFailed;
        } else if (relogin) {
            String keyName;
            // Extended networks name the key found by keyId, or an empty name when there is none;
            // others name the admin or user role label.
            if (this.grade == FirmwareGrade.FirmwareGradeExtended) {
                KeyList keys = this.keyStore;
                if (keys != null) {
                    int keyIdValue = this.keyId;
                    KeyList.KeyEntry keyEntry;
                    if (keyIdValue > 0) {
                        keyEntry = keys.findKey(keyIdValue);
                    } else {
                        keyEntry = null;
                    }
                    if (keyEntry != null) {
                        keyName = keyEntry.name;
                    } else {
                        keyName = "";
                    }
                } else {
                    keyName = "";
                }
            } else {
                keyName = AccessRole.getLabel(this.domain.casa, isAdmin() ? AccessRole.RoleAdmin : AccessRole.RoleUser);
            }
            message = UiUtils.formatString(this.domain.casa, R.string.msg_enterReloginPassword, keyName);
            messageId = -1;
        } else {
            message = null;
            // Role ordinals 0 and 1 show no extra text, 2 asks for the manager password, 3 for the
            // admin password, and any other value for a generic password by grade.
            switch (requestedRole.ordinal()) {
                case 0:
                case 1:
                    messageId = -1;
                    break;
                case 2:
                    messageId = R.string.msg_enterManagerPassword;
                    break;
                case 3:
                    messageId = R.string.msg_enterAdminPassword;
                    break;
                default:
                    if (this.grade == FirmwareGrade.FirmwareGradeExtended) {
                        messageId = R.string.msg_enterPassword2;
                    } else {
                        messageId = R.string.msg_enterPassword;
                    }
                    break;
            }
        }
        View dialogLayout = this.domain.casa.getLayoutInflater().inflate(R.layout.dialog_password, null);
        EditText editPw = (EditText) dialogLayout.findViewById(R.id.password);
        editPw.setHint(R.string.placeholder_requiredPassword);
        UiUtils.styleEditText(this.domain.casa, editPw);
        Casa casa = this.domain.casa;
        AlertDialog.Builder b2 = UiUtils.createDialogBuilder(casa, -1, UiUtils.formatString(casa,
                relogin ? R.string.msg_reloginToNetwork : R.string.msg_loginToNetwork, this.name), messageId, message, R.string.btn_ok,
                new PasswordClickListener(this, editPw, relogin, requestedRole, count, callback), R.string.btn_cancel, new PasswordCancelListener(this,
                        callback));
        if (count > 0) {
            b2.setNeutralButton(R.string.btn_resetPassword, new ActionClickListener(this, callback));
        }
        b2.setView(dialogLayout);
        // If the dialog could not be shown the callback gets false at once, so the caller is not
        // left waiting.
        if (UiUtils.showDialog(this.domain.casa, "askForPassword", b2, true) == null) {
            notifyCallback(callback, false);
        }
    }

    /**
     * Site ids of 0 or below never match.
     */
    public Event findEventBySiteId(int id) {
        if (id > 0) {
            for (Event event : getEventList()) {
                if (event.siteId == id) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Makes or reuses a unit for a paired device. An older unit at the same address is disposed
     * first; a new unit gets an id from allocateUnitId, and null comes back when none is free.
     */
    public Unit createUnit(Device device, Unit reuse) {
        Unit old = findUnitByAddress(device.getAddress2());
        if (old != null) {
            old.dispose();
        }
        int newId = reuse != null ? reuse.deviceId : 0;
        if (reuse == null) {
            newId = allocateUnitId();
        }
        if (newId == 0) {
            return null;
        }
        Unit unit = reuse != null ? reuse : new Unit(this);
        // The unit stays suspended until finishPairing adds it or drops it.
        unit.suspended = true;
        unit.setDeviceId(newId);
        FixtureInfo fixtureType = device.getFixture();
        unit.type = fixtureType != null ? fixtureType.id : 0;
        if (fixtureType != null) {
            unit.fixtureType = fixtureType;
        }
        unit.setAddress(device.getAddress2());
        // Only a new unit gets a name, end position, revisions set to 1, firmware and modes, and
        // is appended; a reused unit keeps its place.
        if (reuse == null) {
            unit.setName(fixtureType != null ? fixtureType.name : device.name());
            int pos;
            synchronized (this.units) {
                pos = this.units.size();
            }
            unit.setPosition(pos, true);
            if (1 != unit.revision) {
                unit.revision = 1;
                unit.notifyChanged(false, false);
            }
            if (1 != unit.configRevision) {
                unit.configRevision = 1;
                unit.notifyChanged(false, false);
            }
            unit.setFirmware(device.getFirmware());
            unit.resetModes();
            synchronized (this.units) {
                this.units.add(unit);
            }
        }
        return unit;
    }

    /**
     * Tells the conflict resolver, if there is one, to check again; the flag is set under the
     * resolver's own lock.
     */
    public void markConflictDirty() {
        ConflictResolver resolver = this.controller.getConflictResolver();
        if (resolver != null) {
            synchronized (resolver.lock) {
                resolver.dirty = true;
            }
        }
    }

    /**
     * Site events are those with a site id above 0; getLocalEvents returns the rest.
     */
    public List<Event> getSiteEvents() {
        ArrayList<Event> events2 = new ArrayList<>();
        for (Event event : getEventList()) {
            if (event.siteId > 0) {
                events2.add(event);
            }
        }
        return events2;
    }

    public final void notifyCallback(BooleanCallback callback, boolean result) {
        if (callback != null) {
            // Results go to the UI thread; a null callback is ignored.
            this.domain.casa.runOnUiThread(() -> callback.onResult(result));
        }
    }

    /**
     * The role from the profile's invitations, raised to the site's role when that role includes
     * it; no profile means denied.
     */
    public final AccessRole getEffectiveRole() {
        Profile user = this.domain.profile;
        if (user == null) {
            return AccessRole.RoleDenied;
        }
        AccessRole tmpRole = AccessRole.RoleDenied;
        for (Invitation invit : user.invitations) {
            ItemIcon owner = invit.item;
            // An invitation counts when its item is this object or another network with the same
            // id; the first match ends the search.
            if (owner != this) {
                if (!Objects.equals(((Network2) owner).networkId, this.networkId)) {
                    continue;
                }
            }
            tmpRole = invit.role;
            break;
        }
        Site s1 = this.site;
        if (s1 != null) {
            AccessRole siteRole = s1.getAccessRole();
            // For example an invitation as user and a site role that includes user gives the site
            // role.
            if (siteRole.includes(tmpRole)) {
                tmpRole = siteRole;
            }
        }
        return tmpRole;
    }

    public List<Event> getLocalEvents() {
        ArrayList<Event> events2 = new ArrayList<>();
        synchronized (this.events) {
            for (Event evt : this.events) {
                if (evt.siteId > 0) {
                    continue;
                }
                events2.add(evt);
            }
        }
        return events2;
    }

    public Scene findGroupById(int id) {
        if (id > 0) {
            for (Scene scene : copyScenes()) {
                if (scene.groupId == id) {
                    return scene;
                }
            }
        }
        return null;
    }

    /**
     * Scenes with group id 0; hidden ones are kept only when includeHidden is true.
     */
    public List<Scene> getUngroupedScenes(boolean includeHidden) {
        ArrayList<Scene> scenes2 = new ArrayList<>();
        for (Scene s : getScenes()) {
            if (s.groupId == 0 && (includeHidden || !s.hidden)) {
                scenes2.add(s);
            }
        }
        return scenes2;
    }

    public List<Scene> getSortedScenesForSite() {
        ArrayList<Scene> scenes2 = new ArrayList<>();
        for (Scene s : copyScenes()) {
            if (s.groupId > 0) {
                scenes2.add(s);
            }
        }
        return scenes2;
    }

    /**
     * Makes an image with the next negative index and that index as its id: sequence -3 gives
     * index -4 and id "-4". It is not added to images.
     */
    public BitmapSource2 newImage() {
        BitmapSource2 image = new BitmapSource2(this);
        int index = this.sequence - 1;
        this.sequence = index;
        image.index = index;
        image.setImageId(String.valueOf(index));
        return image;
    }

    /**
     * Ends a sync run: dispatches code 29, hands the waiting callbacks the result after 100 ms,
     * and starts a pending sync.
     */
    public final void finishSyncCycle(boolean success) {
        dispatch(29, this);
        ArrayList<BooleanCallback> callbacks;
        synchronized (this.syncCallbacks) {
            // Callbacks are taken out under the lock, so ones added during the notify wait for the
            // next run.
            callbacks = new ArrayList<>(this.syncCallbacks);
            this.syncCallbacks.clear();
        }
        AppHandlers.handler.postDelayed(new ListNotifier(callbacks, success), 100L);
        this.restartAfterSync = false;
        if (this.syncPending) {
            Log2.log(this + " resync");
            this.syncPending = false;
            synchronize(null);
        }
    }

    /**
     * Sets up a fresh network: default name, admin role, generation 1, new uuid and keys, and a
     * channel pair.
     */
    public void initializeNew(FirmwareGrade firmwareGrade) {
        this.name = UiUtils.getString(this.domain.casa, R.string.found_myNetworkDefaultName);
        if (!isDemoNetwork()) {
            this.networkType = NetworkType.NetworkTypePrivate;
        }
        this.status = NetworkStatus.NetworkStatusLoaded;
        this.grade = firmwareGrade;
        // The regular grade uses protocol 5; any other grade uses 11 and applies the network type
        // to the key store.
        if (firmwareGrade == FirmwareGrade.FirmwareGradeRegular) {
            this.protocolVersion = 5;
            this.mode = NetworkMode.NetworkMode1M;
        } else {
            this.protocolVersion = 11;
            this.mode = NetworkMode.NetworkMode1M;
            getKeyStore().applyNetworkType(this.networkType);
        }
        this.role = AccessRole.RoleAdmin;
        this.generation = 1;
        // The uuid is 6 random bytes in hex; each key is 16 random bytes.
        this.uuid = UiUtils.toHex(UiUtils.randomBytes(6));
        this.visitorKey = UiUtils.randomBytes(16);
        this.managerKey = UiUtils.randomBytes(16);
        Random random = new Random(System.currentTimeMillis());
        int first = 0;
        int second = 1;
        // Up to 100 attempts at a pair that no other loaded network uses; if none is found the
        // last pair is kept.
        for (int attempt = 0; attempt < 100; attempt++) {
            first = randomChannel(random);
            // The second channel is drawn again until the two are at least 13 apart; for first 20,
            // second must be 7 or below, or 33 or above.
            do {
                second = randomChannel(random);
            } while (Math.abs(first - second) < 13);
            boolean free = true;
            for (Network2 other : this.domain.getNetworks()) {
                if (other != this && other.isLoaded() && (other.matchesChannel(first) || other.matchesChannel(second))) {
                    free = false;
                    break;
                }
            }
            if (free) {
                break;
            }
        }
        // The inner assignment sets the low byte to first, the outer one keeps it and puts second
        // in the high byte; first 5 and second 30 give 0x1E05.
        this.channels = (short) ((this.channels = (short) (this.channels & 0xff00 | first & 0xff)) & 0xff | (second & 0xff) << 8);
    }

    /**
     * Starts a cloud sync or queues one. During shutdown nothing happens and the callback is not
     * called.
     */
    public void synchronize(BooleanCallback callback) {
        if (this.domain.casa.isShuttingDown()) {
            return;
        }
        Log2.log(this + " synchronize called with block " + callback);
        NetworkType type = this.networkType;
        // Private and demo networks and a read-only domain skip the cloud: the callback is posted,
        // changed is cleared and code 29 is dispatched.
        if (type != NetworkType.NetworkTypePrivate && type != NetworkType.NetworkTypeDemo && !this.domain.readOnly) {
            if (callback != null) {
                synchronized (this.syncCallbacks) {
                    this.syncCallbacks.add(callback);
                }
            }
            // While a sync runs, the callback waits with the others and one more run is flagged.
            if (isSyncing()) {
                this.syncPending = true;
                Log2.log(this + "set sync pending");
                return;
            }
            this.syncState = SyncState.STATE_STARTED;
            SyncStartRunnable runnable = new SyncStartRunnable(this);
            // The first step runs at once on the handler thread and is posted there from any other
            // thread, so sync state is changed from one thread.
            if (Thread.currentThread() == AppHandlers.handler.getLooper().getThread()) {
                runnable.run();
            } else {
                Log2.log(this + " forced to start continueSynchronize in handler thread");
                AppHandlers.handler.post(runnable);
            }
            return;
        }
        if (callback != null) {
            AppHandlers.handler.post(new SyncCallbackRunnable(callback));
        }
        this.changed = false;
        dispatch(29, this);
    }

    /**
     * Runs the sync stage named by syncState; each stage sets the state to the next one before its
     * request, so the request's result can enter again here and continue.
     */
    public void advanceSync() {
        ResultCode failed = ResultCode.ResultFailed;
        if (Thread.currentThread() != AppHandlers.handler.getLooper().getThread()) {
            Log2.log(this + " forced to continueSynchronize in handler thread");
            // Moved to the handler thread, like synchronize.
            AppHandlers.handler.post(this::advanceSync);
            return;
        }
        Log2.log(this + " continueSynchronize syncState: " + this.syncState);
        // Ordinal 2 checks whether a uuid lookup is needed, 3 goes to login or create, 4 to image
        // upload, 5 to the network upload, 6 to image download; any other state returns at once.
        int ordinal = this.syncState.ordinal();
        byte[] encrypted = null;
        downloadStage: {
            syncStage: {
                uploadStage: {
                    if (ordinal != 2) {
                        if (ordinal != 3) {
                            if (ordinal != 4) {
                                if (ordinal != 5) {
                                    if (ordinal != 6) {
                                        return;
                                    }
                                    break downloadStage;
                                }
                                break syncStage;
                            }
                            break uploadStage;
                        }
                    } else {
                        this.syncState = SyncState.STATE_LOGIN;
                        // An unresolved or Unknown-type network is looked up by uuid first;
                        // without a uuid the sync fails.
                        if (this.needsResolve || this.networkType == NetworkType.NetworkTypeUnknown) {
                            if (this.uuid != null) {
                                CloudConnector connector = this.domain.cloudConnector;
                                NetworkResultCallback cb = new NetworkResultCallback(this);
                                connector.busy = true;
                                String path = ErrorLog.newBuilder("network/uuid/").append(this.uuid).toString();
                                connector.sendRequest(path, ErrorLog.concat("resolveNetworkByUUID ", path, ": "), null, false, "GET", null, 2,
                                        new ResolveNetworkHandler(this, cb));
                            } else {
                                onSyncFailed();
                            }
                            return;
                        }
                    }
                    // login or create the network on the cloud before images are uploaded
                    this.syncState = SyncState.STATE_UPLOAD_IMAGES;
                    this.imageSyncIndex = 0;
                    // A login or create is needed with needsRelogin or no network id, or when
                    // there is no session and not both a role above denied and a site key.
                    if (this.needsRelogin || !(this.session != null || !AccessRole.RoleDenied.includes(getEffectiveRole()) && getSiteKey() != null)
                            || this.networkId == null) {
                        // No cloud id yet: the network is created from its export without photos.
                        if (this.networkId == null) {
                            this.needsRelogin = false;
                            CloudConnector connector = this.domain.cloudConnector;
                            CreateNetworkCallback cb = new CreateNetworkCallback(this);
                            try {
                                URL url = new URL(connector.baseUrl, "network");
                                CloudRequest request = new CloudRequest(url, connector);
                                request.method = "POST";
                                JSONObject object = connector.exportNetwork(this);
                                object.remove("photos");
                                request.setJsonBody(object);
                                request.successListener = new CreateNetworkSuccess(this, cb);
                                request.errorListener = new CreateNetworkErrorCallback(this, cb);
                                request.start();
                            } catch (Exception e) {
                                Log2.error("createNetwork failed, network=" + this + " got: " + e, e);
                                cb.network.onSyncResult(failed);
                            }
                        } else {
                            // Any type except open needs a stored password; without one status
                            // becomes LoginFailed and the sync fails.
                            if (this.networkType != NetworkType.NetworkTypeOpen && this.loginPassword == null) {
                                NetworkStatus loginFailed = NetworkStatus.NetworkStatusLoginFailed;
                                if (loginFailed != this.status) {
                                    this.status = loginFailed;
                                    dispatch(26, this);
                                    markChanged();
                                }
                                onSyncFailed();
                                return;
                            }
                            CloudConnector connector = this.domain.cloudConnector;
                            LoginNetworkCallback cb = new LoginNetworkCallback(this);
                            try {
                                JSONObject object = new JSONObject();
                                object.put("token", connector.domain.token);
                                object.put("password", this.loginPassword);
                                BluetoothAdapter adapter = connector.bluetoothAdapter;
                                // The Bluetooth adapter name is sent as the device name, or an
                                // empty name when no adapter is present.
                                object.put("deviceName", connector.sanitizeDeviceName(adapter != null ? adapter.getName() : ""));
                                URL url = new URL(connector.baseUrl, "network/" + this.networkId + "/session");
                                CloudRequest request = new CloudRequest(url, connector);
                                request.method = "POST";
                                request.setJsonBody(object);
                                request.successListener = new LoginSuccess(this, cb);
                                request.errorListener = new LoginFailure(this, cb);
                                request.start();
                            } catch (Exception e) {
                                Log2.error(ErrorLog.newBuilder("login failed to network ").append(this.networkId).toString(), e);
                                // A request that cannot be built is reported as a failed login.
                                cb.onResult(failed, null);
                            }
                        }
                        return;
                    }
                }
                // Only managers with a cloud id upload; others go straight on to the network
                // upload.
                if (isManager() && this.networkId != null) {
                    int index = this.imageSyncIndex;
                    while (index < getImageCount()) {
                        BitmapSource2 image;
                        synchronized (this.images) {
                            if (index >= this.images.size()) {
                                break;
                            }
                            image = this.images.get(index);
                        }
                        index++;
                        this.imageSyncIndex = index;
                        if (image != null) {
                            String imageId = image.imageId;
                            // Ids of 8 or more characters are treated as already uploaded, and
                            // images without data are skipped; a short id such as "-4" with data
                            // is sent.
                            if (imageId != null && imageId.length() >= 8 || !image.hasData()) {
                                continue;
                            }
                            CloudConnector connector = this.domain.cloudConnector;
                            UploadImageCallback cb = new UploadImageCallback(this);
                            Network2 owner = image.network;
                            if (owner != null && owner.visitorKey != null) {
                                if (image.getData() != null) {
                                    byte[] data = image.getData();
                                    byte[] key = image.network.visitorKey;
                                    if (data != null && key != null) {
                                        try {
                                            // The body is a random 16-byte IV followed by the
                                            // AES-CBC data under the visitor key.
                                            byte[] iv = UiUtils.randomBytes(16);
                                            IvParameterSpec spec = new IvParameterSpec(iv);
                                            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                                            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), spec);
                                            // PKCS7 pads to 16 bytes, so a 100-byte image gives
                                            // 112 bytes, 128 with the IV.
                                            int outputSize = cipher.getOutputSize(data.length);
                                            byte[] result = new byte[iv.length + outputSize];
                                            System.arraycopy(iv, 0, result, 0, iv.length);
                                            int written = cipher.doFinal(data, 0, data.length, result, iv.length);
                                            if (written != outputSize) {
                                                Log2.log("encrypted moved " + written + " != size " + outputSize);
                                            }
                                            encrypted = result;
                                        } catch (Exception e) {
                                            ErrorLog.logError("encrypt failed with ", e, e);
                                        }
                                    }
                                    if (encrypted == null) {
                                        Log2.log("uploadImage: encrypting failed");
                                    } else {
                                        try {
                                            URL url = new URL(connector.baseUrl, "network/" + image.network.networkId + "/image");
                                            CloudRequest request = new CloudRequest(url, connector);
                                            request.setSession(image.network.session);
                                            request.method = "POST";
                                            request.body = encrypted;
                                            request.contentType = "image/png";
                                            request.successListener = new ImageUploadSuccess(image, cb);
                                            request.errorListener = new ImageUploadFailure(image, cb);
                                            request.start();
                                            // The upload's callbacks continue the sync;
                                            // imageSyncIndex already points past this image.
                                            return;
                                        } catch (Exception e) {
                                            Log2.error("failed upload image " + image + " got: " + e, e);
                                        }
                                    }
                                } else {
                                    Log2.log("uploadImage: no data in image " + image);
                                }
                            } else {
                                Log2.log("uploadImage with improper image " + image);
                            }
                            // An image that could not be encrypted or sent fails the whole sync.
                            cb.network.onSyncResult(failed);
                            return;
                        }
                    }
                }
                // The upload stage ends here and falls through, so the network upload below sets
                // STATE_DOWNLOAD_IMAGES before its request.
                this.syncState = SyncState.STATE_SYNC;
            }
            this.syncState = SyncState.STATE_DOWNLOAD_IMAGES;
            this.imageSyncIndex = 0;
            // The network goes up by PUT with the session; without a cloud id this step is skipped
            // and images are downloaded at once.
            if (this.networkId != null) {
                CloudConnector connector = this.domain.cloudConnector;
                SyncNetworkCallback cb = new SyncNetworkCallback(this);
                try {
                    URL url = new URL(connector.baseUrl, "network/" + this.networkId);
                    CloudRequest request = new CloudRequest(url, connector);
                    request.setSession(this.session);
                    request.method = "PUT";
                    request.setJsonBody(connector.exportNetwork(this));
                    request.successListener = new SyncNetworkSuccess(cb);
                    request.errorListener = new SyncNetworkErrorCallback(this, cb);
                    request.start();
                } catch (Exception e) {
                    Log2.error("syncNetwork failed, network=" + this + " got: " + e, e);
                    cb.onResult(failed, null);
                }
                return;
            }
        }
        // Continues with the next image; ids longer than 8 characters without local data are
        // fetched one at a time, each callback entering again here.
        int index = this.imageSyncIndex;
        while (true) {
            int size;
            synchronized (this.images) {
                size = this.images.size();
            }
            if (index >= size) {
                break;
            }
            BitmapSource2 image;
            synchronized (this.images) {
                if (index >= this.images.size()) {
                    break;
                }
                image = this.images.get(index);
            }
            index++;
            this.imageSyncIndex = index;
            if (image != null) {
                String imageId = image.imageId;
                if (imageId != null && imageId.length() > 8 && !image.hasData()) {
                    this.domain.cloudConnector.downloadImage(image, new ImageDownloadCallback(this, image));
                    return;
                }
            }
        }
        // Every stage is done: the network counts as loaded and the sync time is stamped.
        Log2.log(this + " synchronizeOK");
        this.status = NetworkStatus.NetworkStatusLoaded;
        this.lastSyncTime = System.currentTimeMillis();
        this.syncState = SyncState.STATE_NONE;
        // changed is cleared only when the last export came after the last change, so an edit made
        // during the sync keeps it set.
        if (this.lastExportTime > this.lastChangeTime) {
            this.changed = false;
        }
        // A requested restart happens only for a started network; the conflict resolver is marked
        // dirty first.
        if (this.restartAfterSync) {
            this.syncPending = false;
            this.restartAfterSync = false;
            if (this.started) {
                markConflictDirty();
                this.controller.disable();
                this.controller.enable();
            }
        }
        Domain whiteLabelManager = this.domain;
        // Other networks of Unknown type that share this uuid are taken out of the domain's
        // networks list.
        for (Network2 other : whiteLabelManager.getNetworks()) {
            if (other != this && other.networkType == NetworkType.NetworkTypeUnknown) {
                if (Objects.equals(other.uuid, this.uuid)) {
                    synchronized (whiteLabelManager.networks) {
                        whiteLabelManager.networks.remove(other);
                    }
                }
            }
        }
        // State is written before the callbacks run.
        saveToDisk();
        finishSyncCycle(true);
    }

    /**
     * Finds a free unit id under lock; the limit is 250 for extended firmware and 127 otherwise,
     * and 0 means none is free.
     */
    public int allocateUnitId() {
        synchronized (this.lock) {
            int n;
            if (this.grade == FirmwareGrade.FirmwareGradeExtended) {
                n = 250;
            } else {
                n = 127;
            }
            // Up to limit+1 tries; past the limit the counter wraps to 1 and a new generation
            // begins.
            for (int i = 0; i <= n; i++) {
                if (++this.nextUnitId > n) {
                    nextGeneration();
                    this.nextUnitId = 1;
                }
                if (findUnitById(this.nextUnitId) == null) {
                    int unitId = this.nextUnitId;
                    boolean used = false;
                    BluetoothGateway gateway = this.controller.gateway;
                    // An id is also taken if a gateway device bound to this network already uses
                    // it.
                    if (gateway != null) {
                        Iterator iterator = ((ArrayList) gateway.connector.getDevices()).iterator();
                        while (iterator.hasNext()) {
                            BtDevice d = (BtDevice) iterator.next();
                            if (d.network == this && d.unitId == unitId) {
                                used = true;
                                break;
                            }
                        }
                    }
                    if (!used) {
                        return this.nextUnitId;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Turns a request's result into the next step. Ok continues, or goes back to login when
     * needsRelogin is set; Unauthorized and Forbidden drop the session and role and retry only
     * with a stored password; other errors fail, and NotFound also wipes the network.
     */
    public void onSyncResult(ResultCode result) {
        SyncState resolve = SyncState.STATE_RESOLVE;
        Log2.log(this + " continueSynchronize: " + result);
        if (result != ResultCode.ResultOk) {
            if (result == ResultCode.ResultUnauthorized) {
                setSession(null);
                this.keyId = 0;
                this.role = AccessRole.RoleDenied;
                NetworkStatus loginFailed = NetworkStatus.NetworkStatusLoginFailed;
                if (loginFailed != this.status) {
                    this.status = loginFailed;
                    dispatch(26, this);
                    markChanged();
                }
                // Without a password a closed network is wiped as not found and the sync fails.
                if (this.loginPassword == null) {
                    if (this.networkType == NetworkType.NetworkTypeClosed) {
                        resetToNotFound();
                    }
                    onSyncFailed();
                    return;
                }
            } else {
                if (result != ResultCode.ResultForbidden) {
                    if (result == ResultCode.ResultNotFound) {
                        resetToNotFound();
                    }
                    onSyncFailed();
                    return;
                }
                setSession(null);
                this.keyId = 0;
                this.role = AccessRole.RoleDenied;
                // Forbidden also marks the network closed, then retries or wipes by the same
                // password rule.
                setNetworkType(NetworkType.NetworkTypeClosed);
                NetworkStatus loginFailed = NetworkStatus.NetworkStatusLoginFailed;
                if (loginFailed != this.status) {
                    this.status = loginFailed;
                    dispatch(26, this);
                    markChanged();
                }
                if (this.loginPassword == null) {
                    resetToNotFound();
                    onSyncFailed();
                    return;
                }
            }
            // The resolve state makes advanceSync check for a uuid lookup and then log in, now
            // without a session.
            this.syncState = resolve;
        } else if (this.needsRelogin) {
            this.syncState = resolve;
        }
        advanceSync();
    }

    /**
     * Units with a smart switch get a cell in groupCell or at the root; a group cell with group id
     * 0 is added to the root.
     */
    public final void placeUnitInGrid(Unit unit, Cell groupCell) {
        if (unit.hasSmartSwitch()) {
            if (groupCell != null) {
                groupCell.addChild(new Cell(unit), true);
                if (groupCell.groupId == 0) {
                    this.grid.addChild(groupCell, true);
                }
            } else {
                this.grid.addChild(new Cell(unit), true);
            }
            // The summary cells are refreshed, since the unit count may have crossed 1.
            updateTopCell(-1, true);
            updateNearbyCell(-1, true);
        }
        // Code 6 is dispatched and the network marked changed for any unit, with or without a
        // cell.
        dispatch(6, unit);
        notifyChanged();
    }

    /**
     * Fetches missing images for network, one at a time, separate from a sync. Idle state starts
     * at the first image; the download state continues; any other state returns without calling
     * the callback.
     */
    public void downloadImages(Network2 network, ResultCallback callback) {
        int ordinal = this.syncState.ordinal();
        if (ordinal != 0) {
            if (ordinal != 6) {
                return;
            }
            // Past the last image the state goes back to none and the callback gets null and this
            // network.
            if (this.imageSyncIndex >= this.images.size()) {
                this.syncState = SyncState.STATE_NONE;
                this.imageSyncIndex = 0;
                callback.onResult(null, this);
                return;
            }
            BitmapSource2 image;
            synchronized (this.images) {
                image = this.images.get(this.imageSyncIndex);
            }
            this.imageSyncIndex++;
            if (image != null) {
                // The image is moved to network before its data is looked at.
                image.network = network;
            }
            if (image != null) {
                String imageId = image.imageId;
                if (imageId != null && imageId.length() > 8 && !image.hasData()) {
                    this.domain.cloudConnector.downloadImage(image, new DownloadForwarder(this, network, callback));
                    return;
                }
            }
        } else {
            this.syncState = SyncState.STATE_DOWNLOAD_IMAGES;
            this.imageSyncIndex = 0;
        }
        // Images that need no download are passed over by calling again at once.
        downloadImages(network, callback);
    }

    @Override
    public int compareTo(Object object) {
        // Online networks sort first; with the same online state named networks sort by name, and
        // unnamed ones go after named ones.
        Network2 other = (Network2) object;
        boolean online = isOnline();
        int i = -1;
        if (!online || other.isOnline()) {
            if (isOnline() || !other.isOnline()) {
                String us = this.name;
                String them = other.name;
                if (us != null && !us.isEmpty()) {
                    if (them != null && !them.isEmpty()) {
                        i = us.compareTo(them);
                    }
                    // This one is named and the other is not, or the names compared.
                    return i;
                }
                if (them == null || them.isEmpty()) {
                    return 0;
                }
            }
            // This one is offline while the other is online, or this one is unnamed while the
            // other is named.
            i = 1;
        }
        return i;
    }

    /**
     * False when there are no settings or no control block.
     */
    public boolean isControlEnabled() {
        NetworkSettings settings2 = this.settings;
        if (settings2 != null) {
            AccessRight control = settings2.control;
            if (control != null) {
                return control.enabled;
            }
        }
        return false;
    }

    /**
     * Stops a started network and drops cached bitmaps of photos, units and the network image; a
     * network that isn't started is left alone.
     */
    public void deactivate() {
        if (!this.started) {
            return;
        }
        this.started = false;
        this.controller.disable();
        for (Album photo : getPhotos()) {
            BitmapSource2 image = photo.image;
            if (image != null) {
                image.cachedBitmap = null;
            }
        }
        for (Unit unit : getUnitList()) {
            BitmapSource2 image = unit.image;
            if (image != null) {
                image.cachedBitmap = null;
            }
        }
        BitmapSource2 bitmapSource2 = this.networkImage;
        if (bitmapSource2 != null) {
            bitmapSource2.cachedBitmap = null;
        }
    }

    /**
     * Units with an address and a smart switch; updateNearbyCell needs more than one of them.
     */
    public int countConnectedUnits() {
        int count = 0;
        for (Unit unit : getUnitList()) {
            if (unit.address != null && unit.hasSmartSwitch()) {
                count++;
            }
        }
        return count;
    }

    public Unit findUnitByAddress(UnitAddress address) {
        for (Unit unit : getUnitList()) {
            if (address != null && address.equals(unit.address)) {
                return unit;
            }
        }
        return null;
    }

    public Unit findUnitById(int id) {
        for (Unit unit : getUnitList()) {
            if (unit.deviceId == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Enabling makes a timer with a first run 10 s ahead only when none exists; disabling cancels
     * and drops it.
     */
    public void setTimerEnabled(boolean enabled) {
        if (enabled) {
            if (this.refreshTimer == null) {
                (this.refreshTimer = new NetworkTaskScheduler(this)).runAt = System.currentTimeMillis() + 10000L;
            }
        } else {
            NetworkTask task = this.refreshTimer;
            if (task != null) {
                task.cancel();
                this.refreshTimer = null;
            }
        }
    }

    /**
     * Adds a unit from a code of the form product "ID" address with an optional "OOB" key:
     * "LampID12AB34CDOOBk1" gives "Lamp", "12AB34CD", "k1". A code with no "ID" or more than one
     * uses UiUtils.DEFAULT_IDS.
     */
    public void addUnitFromAddress(String str, int sequenceCounter, Unit restore, boolean isDemo) {
        String[] parts;
        String[] fields;
        if (str != null && !str.isEmpty() && (parts = str.split("ID")).length == 2) {
            String[] addrParts = parts[1].split("OOB");
            fields = new String[]{parts[0], addrParts[0], addrParts.length > 1 ? addrParts[1] : null};
        } else {
            fields = UiUtils.DEFAULT_IDS;
        }
        if (fields.length == 3) {
            String product = fields[0];
            String addrStr = fields[1];
            String pairKey = fields[2];
            Log2.log("prod=" + product + " addresscode=" + addrStr + " secKey=" + (pairKey != null ? "******" : "<nil>"));
            // An 8-character address gets one of two fixed prefixes chosen by isDemo; other
            // lengths are parsed as they are.
            UnitAddress address = UnitAddress.parse((addrStr.length() == 8 ? isDemo ? "E500" : "E215" : "") + addrStr);
            Log2.log("address=" + address);
            // An address already in use is skipped unless a unit is being restored.
            if (restore == null && findUnitByAddress(address) != null) {
                return;
            }
            if (restore != null) {
                BluetoothGateway g = this.controller.gateway;
                if (g != null) {
                    g.refreshUnit(restore);
                }
            }
            // The fixture comes from the restored unit's type or from a fixed id chosen by isDemo.
            int fixtureId = restore != null ? restore.type : isDemo ? 300000 : 200001;
            FixtureInfo fixtureInfo = this.domain.getFixtureInfo(fixtureId);
            VirtualDevice d = new VirtualDevice(address, fixtureInfo);
            Unit unit = createUnit(d, restore);
            if (unit == null) {
                return;
            }
            unit.setName(restore != null ? restore.name() : product);
            unit.setDevice(d);
            unit.securityKey = pairKey;
            unit.sequenceCounter = sequenceCounter;
            // Pairing finishes with the virtual device attached, which is taken off again
            // afterwards.
            finishPairing(unit, null, d, true);
            unit.setDevice(null);
            if (restore != null) {
                unit.notifyChanged(true, false);
            }
        }
    }

    /**
     * Same key check as checkKeys, but the result goes to caller.onReady, through
     * SyncCompleteCallback when keys must be fetched.
     */
    public void setCurrentNetworkHelper(ControlSetHelper caller) {
        KeyList keys;
        if (this.grade == FirmwareGrade.FirmwareGradeExtended) {
            KeyList m2 = getKeyStore();
            KeyList.KeyType keyType = KeyList.KeyType.KeyTypeSite;
            AccessRole userRole = AccessRole.RoleUser;
            if (!(m2.find(keyType, userRole) != null && m2.find(keyType, AccessRole.RoleManager) != null
                    && m2.find(keyType, AccessRole.RoleAdmin) != null)) {
                // Keys are added to a copy; the stored list stays as it is until NetworkUpdater
                // applies the copy.
                keys = m2.copy();
                keys.put(keyType, userRole, "siteUser");
                keys.put(keyType, AccessRole.RoleManager, "siteManager");
                keys.put(keyType, AccessRole.RoleAdmin, "siteAdmin");
            } else {
                keys = null;
            }
        } else {
            keys = null;
        }
        if (keys != null) {
            NetworkUpdater updater = new NetworkUpdater(this, null, keys, new SyncCompleteCallback(caller, this));
            updater.getConnection().checkConnection(new CloudSyncListener(updater));
        } else {
            caller.onReady(this);
        }
    }

    /**
     * Makes sure the network has its site keys before it joins a site: an extended network
     * missing any of the three gets them through NetworkUpdater, which reports to callback; any
     * other network reports true at once.
     */
    public void checkKeys(BooleanCallback callback) {
        KeyList keys = null;
        if (this.grade == FirmwareGrade.FirmwareGradeExtended) {
            KeyList m2 = getKeyStore();
            KeyList.KeyType keyType = KeyList.KeyType.KeyTypeSite;
            if (!(m2.find(keyType, AccessRole.RoleUser) != null && m2.find(keyType, AccessRole.RoleManager) != null
                    && m2.find(keyType, AccessRole.RoleAdmin) != null)) {
                // A copy is filled, so the stored key list is not changed before the update runs.
                keys = m2.copy();
                keys.put(keyType, AccessRole.RoleUser, "siteUser");
                keys.put(keyType, AccessRole.RoleManager, "siteManager");
                keys.put(keyType, AccessRole.RoleAdmin, "siteAdmin");
            }
        }
        if (keys != null) {
            NetworkUpdater updater = new NetworkUpdater(this, null, keys, callback);
            updater.getConnection().checkConnection(new CloudSyncListener(updater));
        } else {
            notifyCallback(callback, true);
        }
    }

    /**
     * Ends pairing of a suspended unit: with add it takes the fixture's pairing defaults, is
     * unsuspended and placed in the grid; without add it is dropped. For a unit already in use,
     * add only updates its address from the device.
     */
    public void finishPairing(Unit unit, Cell groupCell, Device device, boolean add) {
        if (unit != null) {
            if (unit.suspended) {
                if (add) {
                    FixtureInfo fixtureType = unit.fixtureType;
                    JSONObject defaults;
                    if (fixtureType.extraInfo != null) {
                        defaults = fixtureType.extraInfo.optJSONObject("$paring_defaults");
                    } else {
                        defaults = null;
                    }
                    if (defaults != null) {
                        // "last" and "default" pick a startup mode; any other value keeps the
                        // current one.
                        String mode = defaults.optString("startup-mode");
                        if (mode.equals("last")) {
                            unit.startupMode = UnitStartupMode.UnitStartupModeLast;
                        } else if (mode.equals("default")) {
                            unit.startupMode = UnitStartupMode.UnitStartupModeDefault;
                        }
                        String minOn = defaults.optString("startup-minlevel");
                        // Empty values leave the unit's levels as they are.
                        if (minOn.length() != 0) {
                            unit.minOnLevel = UiUtils.parseFloat(minOn);
                        }
                        String minDim = defaults.optString("minlevel");
                        if (minDim.length() != 0) {
                            unit.minLevel = UiUtils.parseFloat(minDim);
                        }
                        String maxDim = defaults.optString("maxlevel");
                        if (maxDim.length() != 0) {
                            unit.maxLevel = UiUtils.parseFloat(maxDim);
                        }
                    }
                    unit.suspended = false;
                    placeUnitInGrid(unit, groupCell);
                } else {
                    synchronized (this.units) {
                        this.units.remove(unit);
                    }
                }
            } else if (add && device != null) {
                unit.setAddress(device.getAddress2());
            }
        }
    }

    /**
     * Counts units with a smart switch, only online ones when onlyOnline is true.
     */
    public int countUnits(boolean onlyOnline) {
        int c = 0;
        for (Unit device : getUnitList()) {
            if (device.hasSmartSwitch() && (!onlyOnline || device.online)) {
                c++;
            }
        }
        return c;
    }

    public Event findEventById(int id) {
        if (id > 0) {
            for (Event event : getEventList()) {
                if (event.id == id) {
                    return event;
                }
            }
        }
        return null;
    }

    public CircadianProfile findCircadianById(int id) {
        if (id > 0) {
            for (CircadianProfile profile : getCircadianProfiles()) {
                if (profile.id == id) {
                    return profile;
                }
            }
        }
        return null;
    }

    /**
     * The export is built even for a read-only domain, but only written when the domain may write.
     */
    public void saveToDisk() {
        JSONObject object = exportState();
        Domain whiteLabelManager = this.domain;
        File file = new File(getNetworkDir(), "config.plist");
        if (!whiteLabelManager.readOnly) {
            UiUtils.writeJson(file, object);
        }
    }

    public List<Unit> getUnitsOfType(FixtureType type) {
        ArrayList<Unit> list = new ArrayList<>();
        for (Unit unit : getUnitList()) {
            // Asking for the gateway type matches any fixture whose isGateway is true, not just
            // that exact type.
            if (type == FixtureType.FixtureTypeGateway && unit.fixtureType.isGateway() || unit.fixtureType.type == type) {
                list.add(unit);
            }
        }
        return list;
    }

    /**
     * Saves and, when needed, syncs. It is moved to the handler thread; demo networks, place id 0
     * and Unknown type only report false.
     */
    public void exportAndSynchronize(BooleanCallback callback) {
        this.saveDueTime = 0L;
        if (Thread.currentThread() != AppHandlers.handler.getLooper().getThread()) {
            Log2.log(this + " forced to run exportAndSynchronized in handler thread");
            AppHandlers.handler.post(() -> exportAndSynchronize(callback));
            return;
        }
        this.lastExportTime = System.currentTimeMillis();
        if (!isDemoNetwork() && this.placeIdValue != 0 && this.networkType != NetworkType.NetworkTypeUnknown) {
            Log2.log(this + " exportAndSynchronize");
            saveToDisk();
            // Only a changed network synced by a manager goes to the cloud; otherwise the callback
            // gets true when nothing is left unsaved.
            if (this.changed && isManager()) {
                synchronize(callback);
            } else if (callback != null) {
                callback.onResult(!this.changed);
            }
            return;
        }
        if (callback != null) {
            callback.onResult(false);
        }
    }

    public final JSONArray exportCircadianProfiles() {
        JSONArray array = new JSONArray();
        for (CircadianProfile profile : getCircadianProfiles()) {
            JSONObject object = new JSONObject();
            // A JSONException leaves a partly filled object, which is still added.
            try {
                object.put("id", profile.id);
                object.put("revision", profile.revision);
                object.put("name", profile.name);
                object.put("graph", profile.graph.toJson());
            } catch (JSONException e) {
            }
            array.put(object);
        }
        return array;
    }

    public List<Scene> getRegularScenes() {
        ArrayList<Scene> list = new ArrayList<>();
        for (Scene scene : getScenes()) {
            if (scene.getType() == SceneType.SceneTypeRegular && scene.groupId == 0) {
                list.add(scene);
            }
        }
        return list;
    }

    public final JSONArray exportEvents() {
        JSONArray array = new JSONArray();
        for (Event event : getEventList()) {
            // Both the plain scene ids and the full targets are written; loadEvents reads targets
            // when present, and the ids serve readers of the older form.
            JSONObject object = new JSONObject();
            try {
                object.put("id", event.id);
                object.put("siteid", event.siteId);
                object.put("enabled", event.enabled);
                object.put("overridePresence", event.overridePresence);
                object.put("revision", event.revision);
                object.put("type", event.type.ordinal());
                TimeSchedule startTime = event.startTime;
                if (startTime != null) {
                    object.put("startTime", startTime.toJson());
                }
                TimeSchedule endTime = event.endTime;
                if (endTime != null) {
                    object.put("endTime", endTime.toJson());
                }
                object.put("duration", event.duration);
                object.put("fadeTime", event.fadeTime);
                JSONArray sceneIds = new JSONArray();
                JSONArray targets = new JSONArray();
                for (SceneEntry entry : event.getTargets()) {
                    Scene scene = entry.scene;
                    // Entries without a scene export id 0.
                    sceneIds.put(scene != null ? scene.sceneId : 0);
                    targets.put(entry.toJson());
                }
                object.put("scenes", sceneIds);
                object.put("targets", targets);
            } catch (JSONException e) {
                Log2.error(event + " export: " + e, e);
            }
            array.put(object);
        }
        return array;
    }

    /**
     * Takes the network out of the domain: marks it Unknown, stops it and its timer, clears the
     * controller, unsets it as current, dispatches code 27 and deletes its directory last.
     */
    public void removeNetwork() {
        setNetworkType(NetworkType.NetworkTypeUnknown);
        deactivate();
        setTimerEnabled(false);
        this.controller.clear();
        Domain whiteLabelManager = this.domain;
        boolean notify;
        synchronized (whiteLabelManager.networks) {
            // onNetworkRemoved fires only if this network was in networks.
            if (whiteLabelManager.networks.contains(this)) {
                whiteLabelManager.networks.remove(this);
                notify = true;
            } else {
                notify = false;
            }
        }
        if (notify) {
            whiteLabelManager.onNetworkRemoved();
        }
        if (this == whiteLabelManager.currentNetwork) {
            whiteLabelManager.casa.ui.setCurrentNetwork(null, true);
        }
        dispatch(27, this);
        UiUtils.deleteRecursive(getNetworkDir());
    }

    /**
     * The profile's name serves as the site key; null when there is no profile.
     */
    public String getSiteKey() {
        Profile profile = this.domain.profile;
        return profile != null ? profile.name : null;
    }

    /**
     * Removing an event not in the list does nothing.
     */
    public void removeEvent(Event event, boolean exportNow) {
        boolean removed;
        synchronized (this.events) {
            if (event != null && this.events.contains(event)) {
                this.events.remove(event);
                removed = true;
            } else {
                removed = false;
            }
        }
        if (removed) {
            synchronized (this.lock) {
                // The counter moves up to the removed id: counter 3 and removed id 7 give 7, so
                // the next new event tries 8.
                if (this.nextEventId < event.id) {
                    this.nextEventId = event.id;
                }
            }
            if (exportNow) {
                notifyChanged();
            }
        }
    }

    public final boolean matchesChannel(int channel) {
        // True when channel is either the low-byte or the high-byte channel.
        return (this.channels & 0xff) == channel || getUnitChannel() == channel;
    }

    public final JSONArray exportPhotos() {
        JSONArray array = new JSONArray();
        for (Album photo : getPhotoList()) {
            JSONObject object = new JSONObject();
            try {
                BitmapSource2 image = photo.image;
                if (image != null) {
                    object.put("image", image.imageId);
                }
                object.put("position", photo.position);
                object.put("height", photo.height);
                object.put("controls", photo.exportRegions());
                object.put("name", photo.name);
            } catch (JSONException e) {
                Log2.error("failed to export photo " + photo, e);
            }
            array.put(object);
        }
        return array;
    }

    /**
     * Removes a scene and every reference to it in units, other scenes and events; a scene not in
     * the list is ignored.
     */
    public void removeScene(Scene scene, boolean exportNow) {
        if (scene != null) {
            boolean contains;
            synchronized (this.scenes) {
                contains = this.scenes.contains(scene);
            }
            if (contains) {
                synchronized (this.scenes) {
                    this.scenes.remove(scene);
                }
                synchronized (this.lock) {
                    int sceneId = scene.sceneId;
                    // As in removeEvent, the counter moves up to the removed id.
                    if (this.nextSceneId < sceneId) {
                        this.nextSceneId = sceneId;
                    }
                }
                if (exportNow) {
                    dispatch(20, scene);
                }
                // Each unit's controls, switch config, label 6 and gateway control set lose the
                // scene; units that changed notify once.
                for (Unit unit : getUnitList()) {
                    ControlAction smartSwitch = unit.smartSwitch;
                    boolean unitChanged = smartSwitch != null && smartSwitch.removeScene(scene);
                    for (ControlAction button : unit.pushButtonRA) {
                        if (button != null && button.removeScene(scene)) {
                            unitChanged = true;
                        }
                    }
                    ControlAction rotary = unit.rotarySwitch;
                    if (rotary != null && rotary.removeScene(scene)) {
                        unitChanged = true;
                    }
                    ControlAction presence = unit.sensor;
                    if (presence != null && presence.removeScene(scene)) {
                        unitChanged = true;
                    }
                    SwitchConfig config = unit.switchConfig;
                    if (config != null && config.removeTarget(scene)) {
                        unitChanged = true;
                    }
                    if (unit.updateLabelValue(6, scene.sceneId, "")) {
                        unitChanged = true;
                    }
                    GatewayDevice dgw = unit.getDaliGateway();
                    if (dgw != null) {
                        Scene gatewayScene = dgw.getControlSetDevice();
                        if (gatewayScene != null && gatewayScene.sceneId == scene.sceneId) {
                            dgw.setControlSet(null);
                            unitChanged = true;
                        }
                    }
                    if (unitChanged) {
                        unit.notifyChanged(true, false);
                    }
                }
                for (Scene other : copyScenes()) {
                    other.removeSceneRef(scene);
                }
                for (Event event : getEventList()) {
                    boolean removed;
                    synchronized (event.sceneEntries) {
                        // The index of the first entry for this scene is found by walking the
                        // list; -1 means none, and only that one entry is removed.
                        Iterator<SceneEntry> iterator = event.sceneEntries.iterator();
                        int index = 0;
                        while (true) {
                            if (iterator.hasNext()) {
                                if (iterator.next().scene != scene) {
                                    index++;
                                    continue;
                                }
                            } else {
                                index = -1;
                            }
                            if (index != -1) {
                                event.sceneEntries.remove(index);
                                removed = true;
                            } else {
                                removed = false;
                            }
                            break;
                        }
                    }
                    if (removed) {
                        // An event that lost an entry gets a new revision; at 2000 a new
                        // generation starts.
                        if (++event.revision >= 2000) {
                            event.network.nextGeneration();
                        }
                        event.network.notifyChanged();
                    }
                }
                if (exportNow) {
                    notifyChanged();
                }
            }
        }
    }

    /**
     * Public export plus private state: session, password, key lists, key id, role, status,
     * sequence and times; used for the file on disk.
     */
    public final JSONObject exportState() {
        JSONObject object = exportPublic(false);
        try {
            object.put("session", this.session);
            object.put("loginPassword", this.loginPassword);
            KeyList pending = this.keyStorePending;
            if (pending != null) {
                object.put("keyStorePending", pending.toJson());
            }
            KeyList store = this.keyStore;
            if (store != null) {
                object.put("keyStore", store.toJson());
            }
            object.put("keyID", this.keyId);
            object.put("role", this.role.ordinal());
            NetworkStatus currentStatus = this.status;
            if (currentStatus != null) {
                object.put("status", currentStatus.ordinal());
            }
            object.put("sequence", this.sequence);
            object.put("lastSyncTime", this.lastSyncTime);
            object.put("lastUpdateNotify", this.lastUpdateNotify);
            JSONArray array = new JSONArray();
            // Images go out as a flat list of index and id pairs, which loadImages reads two at a
            // time.
            for (BitmapSource2 image : getImages()) {
                array.put(image.index);
                array.put(image.imageId);
            }
            object.put("images", array);
        } catch (JSONException e) {
            Log2.error("failed to export network " + this, e);
        }
        return object;
    }

    /**
     * Removes a unit and every reference to it: photo regions, scenes, other units' controls and
     * links, and its grid cell; a unit not in the list is ignored.
     */
    public void removeUnit(Unit unit) {
        boolean contains;
        synchronized (this.units) {
            contains = this.units.contains(unit);
        }
        if (contains) {
            Iterator iterator = ((ArrayList) getPhotos()).iterator();
            while (iterator.hasNext()) {
                for (Region region : ((Album) iterator.next()).getRegions()) {
                    if (region.unit == unit) {
                        region.removeFromContainer();
                    }
                }
            }
            for (Scene scene : getScenes()) {
                scene.removeUnit(unit);
            }
            synchronized (this.units) {
                this.units.remove(unit);
            }
            synchronized (this.lock) {
                int deviceId = unit.deviceId;
                // The counter moves up to the removed id only while that id is below the grade's
                // limit.
                if (this.nextUnitId < deviceId && deviceId < (this.grade == FirmwareGrade.FirmwareGradeExtended ? 250 : 127)) {
                    this.nextUnitId = deviceId;
                }
            }
            for (Unit other : getUnitList()) {
                SwitchConfig config = other.switchConfig;
                boolean unitChanged = config != null && config.removeTarget(unit);
                for (ControlAction button : other.pushButtonRA) {
                    if (button != null && button.removeUnit(unit)) {
                        unitChanged = true;
                    }
                }
                ControlAction rotary = other.rotarySwitch;
                if (rotary != null && rotary.removeUnit(unit)) {
                    unitChanged = true;
                }
                // Units linked to the removed unit as sensor lose the link.
                if (other.linkedSensorId == unit.deviceId) {
                    other.linkedSensorId = 0;
                    unitChanged = true;
                }
                if (unitChanged) {
                    other.notifyChanged(true, false);
                }
            }
            if (unit.hasSmartSwitch()) {
                Cell cell = this.grid.findCellForUnit(unit);
                if (cell != null) {
                    cell.remove(true);
                }
                updateTopCell(-1, true);
                updateNearbyCell(-1, true);
            }
            // Code 8 is dispatched with the unit before the network is marked changed.
            dispatch(8, unit);
            notifyChanged();
        }
    }

    /**
     * Builds the model in the format loadFromJson reads; includeRuntime is passed on to units and
     * scenes.
     */
    public JSONObject exportPublic(boolean includeRuntime) {
        JSONObject object = new JSONObject();
        try {
            object.put("formatVersion", 1);
            object.put("changed", this.changed);
            object.put("id", this.networkId);
            object.put("uuid", this.uuid);
            object.put("gateway", exportGateway());
            object.put("mode", this.mode.ordinal());
            object.put("grade", this.grade.ordinal());
            object.put("channels", this.channels);
            object.put("revision", this.revision);
            object.put("generation", this.generation);
            object.put("lastUsedProtocol", this.lastUsedProtocol);
            NetworkType type = this.networkType;
            if (type != null) {
                object.put("type", type.ordinal());
            }
            synchronized (this.lock) {
                object.put("nextSceneID", this.nextSceneId);
                object.put("nextUnitID", this.nextUnitId);
                object.put("nextEventID", this.nextEventId);
                object.put("nextControlID", this.nextControlId);
                object.put("nextGroupID", this.nextGroupId);
            }
            object.put("protocolVersion", this.protocolVersion);
            object.put("visitorKey", UiUtils.toHex(this.visitorKey));
            object.put("managerKey", UiUtils.toHex(this.managerKey));
            object.put("name", this.name);
            BitmapSource2 image = this.networkImage;
            String imageId;
            // No image, or an image without id, exports an empty id, which loads back as no image.
            if (image == null || (imageId = image.imageId) == null) {
                imageId = "";
            }
            object.put("image", imageId);
            object.put("email", this.email);
            object.put("hueMAC", this.hueMac);
            object.put("hueUsername", this.hueUsername);
            object.put("guestPassword", this.guestPassword);
            object.put("managerPassword", this.managerPassword);
            TimeZone zone = this.timeZone;
            if (zone != null) {
                object.put("timeZone", zone.getID());
            }
            object.put("latitude", this.latitude);
            object.put("longitude", this.longitude);
            object.put("units", exportUnits(includeRuntime));
            object.put("grid", this.grid.toJson());
            object.put("photos", exportPhotos());
            JSONArray array = new JSONArray();
            for (Scene scene : getScenes()) {
                array.put(scene.toJson(includeRuntime));
            }
            object.put("scenes", array);
            object.put("events", exportEvents());
            object.put("circadianProfiles", exportCircadianProfiles());
            object.put("nearbyEnabled", this.nearbyEnabled);
            object.put("allowPrototypes", this.allowPrototypes);
            NetworkSettings settings2 = this.settings;
            if (settings2 != null) {
                object.put("settings", settings2.toJson());
            }
            Site currentSite = this.site;
            String key;
            // A linked site's own id wins over the stored siteId.
            if (currentSite != null) {
                key = currentSite.siteId;
                object.put("site", key);
            } else {
                key = this.siteId;
                if (key != null) {
                    object.put("site", key);
                }
            }
            // A pending key list is exported in place of the current one.
            KeyList keys = this.keyStorePending;
            if (keys == null) {
                keys = this.keyStore;
            }
            if (keys != null) {
                object.put("keyStore", keys.toJson());
            }
            AccessRole syncRole = this.lastSyncRole;
            // A denied role is left out; loadFromJson then reads ordinal 0.
            if (syncRole != AccessRole.RoleDenied) {
                object.put("lastSyncRole", syncRole.ordinal());
            }
            PairingSettings pairingSettings = this.securityOptions;
            if (pairingSettings != null) {
                object.put("securityOptions", pairingSettings.toJson());
            }
            object.put("externalBridgeURL", this.externalBridgeURL);
            object.put("externalBridgeEnabled", this.externalBridgeEnabled);
            object.put("gwT1", this.gwT1);
            object.put("gwT2", this.gwT2);
        } catch (JSONException e) {
            Log2.error("failed exportPublic for network " + this, e);
        }
        return object;
    }

    /**
     * Checks access before an action: without the role a password dialog opens; extended firmware
     * shows the restore-access alert; otherwise open conflicts on the current network open the
     * conflict page, and with none the callback gets true.
     */
    public void requestRole(AccessRole wanted, BooleanCallback callback) {
        if (hasRole(wanted)) {
            if (isExtendedFirmware()) {
                if (isExtendedFirmware()) {
                    UiUtils.showAlert(this.domain.casa, "RestoreAccess", R.string.network_restoreAccess_title,
                            R.string.network_restoreAccess_info, R.string.btn_ok,
                            new RestoreAccessClickListener(this, callback), R.string.btn_cancel, new RestoreAccessCancelListener(this, callback));
                } else {
                    notifyCallback(callback, true);
                }
            } else {
                ConflictResolver resolver;
                boolean hasConflicts;
                if (this.domain.currentNetwork == this && (resolver = this.controller.getConflictResolver()) != null) {
                    hasConflicts = resolver.hasConflicts();
                } else {
                    hasConflicts = false;
                }
                if (hasConflicts) {
                    Log2.log(this + " start conflict resolver");
                    UI ui = this.domain.casa.ui;
                    if (ui.conflictPage == null) {
                        ui.conflictPage = new ConflictPage();
                    }
                    ConflictPage page = ui.conflictPage;
                    page.reset();
                    page.network = this;
                    page.callback = callback;
                    // The page polls its resolver every 500 ms, starting at once; a timer already
                    // running is kept.
                    if (page.timer == null) {
                        page.timer = new Timer();
                        ConflictPollTask task = new ConflictPollTask(page);
                        page.pollTask = task;
                        page.timer.schedule(task, 0L, 500L);
                    }
                    ConflictResolver current = page.getResolver();
                    // The alert appears only when the page's resolver still has conflicts.
                    if (current != null && current.hasConflicts()) {
                        page.dialog = UiUtils.showAlert(page.getActivity(), "ConflictAlertOne",
                                R.string.network_conflictTitle,
                                R.string.network_conflictMessage, R.string.btn_yes,
                                new ConflictYesListener(page), R.string.btn_no, new ConflictNoListener(page));
                    }
                } else {
                    notifyCallback(callback, true);
                }
            }
        } else {
            askForPassword(false, wanted, 0, callback, false);
        }
    }

    @Override
    public String toString() {
        Site site2 = this.site;
        // Session and password appear only as set or not set.
        return String.format(Locale.US,
                "Network(ptr=%s, id=%s, uuid=%s, huemac=%s, type=%s, role=%s, keyID=%d, online=%s, name=%s, status=%s, session=%s, pw=%s, sid=%s, site=%s, changed=%s",
                Integer.toHexString(hashCode()),
                this.networkId,
                this.uuid,
                this.hueMac,
                this.networkType,
                this.role,
                this.keyId,
                this.controller.isOnline(),
                this.name,
                this.status,
                this.session != null ? "******" : "<nil>",
                this.loginPassword != null ? "******" : "<nil>",
                this.siteId,
                site2 != null ? site2.name : null,
                this.changed);
    }

    /**
     * Exports the units not suspended; a unit without a uuid gets a random one here, so the uuid
     * is kept from then on.
     */
    public final JSONArray exportUnits(boolean includeRuntime) {
        JSONArray units2 = new JSONArray();
        for (Unit unit : getUnits()) {
            if (unit.suspended) {
                continue;
            }
            JSONObject uv = new JSONObject();
            try {
                BitmapSource2 image = unit.image;
                if (image != null) {
                    uv.put("image", image.imageId);
                }
                uv.put("deviceID", unit.deviceId);
                if (unit.uuid == null) {
                    unit.uuid = UUID.randomUUID().toString();
                }
                uv.put("uuid", unit.uuid);
                uv.put("hueID", unit.hueId);
                uv.put("groupID", unit.groupId);
                uv.put("configRevision", unit.configRevision);
                uv.put("revision", unit.revision);
                uv.put("firmware", unit.firmware);
                UnitAddress address = unit.address;
                if (address != null) {
                    uv.put("address", address.toHex());
                }
                uv.put("cpu", unit.cpuType.ordinal());
                uv.put("type", unit.type);
                uv.put("appearance", unit.appearance);
                uv.put("position", unit.position);
                String unitName = unit.name;
                if (unitName == null) {
                    unitName = unit.getDefaultName();
                }
                uv.put("name", unitName);
                String securityKey = unit.securityKey;
                if (securityKey != null) {
                    uv.put("securityKey", securityKey);
                    uv.put("sequenceCounter", unit.sequenceCounter);
                }
                uv.put("modes", unit.exportModes(includeRuntime));
                ControlAction smartSwitch = unit.smartSwitch;
                if (smartSwitch != null) {
                    uv.put("smartSwitch", smartSwitch.toJson());
                }
                int i = 0;
                while (true) {
                    PushButton[] buttons = unit.pushButtonRA;
                    if (i >= buttons.length) {
                        break;
                    }
                    if (buttons[i] != null) {
                        // The first push button is "pushButton", the rest add their number: index
                        // 1 gives "pushButton2", index 2 "pushButton3".
                        uv.put(new StringBuilder().append("pushButton")
                                .append(i > 0 ? (Object) Integer.valueOf(i + 1) : "").toString(), unit.pushButtonRA[i].toJson());
                    }
                    i++;
                }
                uv.put("pushButtonToggleDisabled", unit.pushButtonToggleDisabled);
                ControlAction rotary = unit.rotarySwitch;
                if (rotary != null) {
                    uv.put("rotarySwitch", rotary.toJson());
                }
                ControlAction presence = unit.sensor;
                if (presence != null) {
                    uv.put("presenceSensor", presence.toJson());
                }
                SwitchConfig config = unit.switchConfig;
                if (config != null) {
                    uv.put("switchConfig", config.toJson(includeRuntime));
                }
                DaylightSensorConfig daylight = unit.daylightSensor;
                if (daylight != null) {
                    uv.put("daylightSensor", daylight.toJson());
                }
                uv.put("linkedSensor", unit.linkedSensorId);
                uv.put("gain", unit.gain);
                uv.put("startupMode", unit.startupMode.ordinal());
                uv.put("minOnLevel", unit.minOnLevel);
                uv.put("minLevel", unit.minLevel);
                uv.put("maxLevel", unit.maxLevel);
                uv.put("behaviour", unit.behaviour.ordinal());
                uv.put("timeout", unit.timeout);
                Beacon beacon = unit.beacon;
                if (beacon != null) {
                    uv.put("beacon", beacon.toJson());
                }
                uv.put("parameters", unit.exportParameters());
                uv.put("labels", unit.exportLabels());
                GatewayDevice dgw = unit.getDaliGateway();
                if (dgw != null) {
                    uv.put("daliGateway", dgw.toJson());
                }
            } catch (JSONException e) {
                Log2.error("failed exporting unit " + unit, e);
            }
            units2.put(uv);
        }
        return units2;
    }

    /**
     * A loaded network reports true at once; otherwise regular-grade closed networks ask for
     * manager access, others for user access.
     */
    public void requestLogin(BooleanCallback callback) {
        if (isLoaded()) {
            notifyCallback(callback, true);
        } else {
            askForPassword(false, this.grade == FirmwareGrade.FirmwareGradeRegular && this.networkType == NetworkType.NetworkTypeClosed
                    ? AccessRole.RoleManager : AccessRole.RoleUser, 0, callback, false);
        }
    }

    /**
     * Finds the control answering to address; each unit is checked in order: smart switch, push
     * buttons, rotary switch, sensor. Null when none matches.
     */
    public final ControlAction findControlByAddress(int address) {
        Iterator iterator = getUnitList().iterator();
        ControlAction found;
        unitLoop: do {
            found = null;
            if (!iterator.hasNext()) {
                return found;
            }
            Unit unit = (Unit) iterator.next();
            ControlAction smartSwitch = unit.smartSwitch;
            if (smartSwitch != null && smartSwitch.matchesId(address)) {
                found = unit.smartSwitch;
            } else {
                PushButton[] buttons = unit.pushButtonRA;
                if (buttons != null) {
                    for (ControlAction button : buttons) {
                        if (button != null && button.matchesId(address)) {
                            found = button;
                            // The continue jumps to the loop test, which ends the loop since found
                            // is set.
                            continue unitLoop;
                        }
                    }
                }
                ControlAction rotary = unit.rotarySwitch;
                if (rotary != null && rotary.matchesId(address)) {
                    found = unit.rotarySwitch;
                } else {
                    ControlAction presence = unit.sensor;
                    if (presence != null && presence.matchesId(address)) {
                        found = unit.sensor;
                    }
                }
            }
        } while (found == null);
        return found;
    }

    /**
     * Links the site whose id matches siteId, or none; a site whose role is denied is dropped
     * through setSite, which clears siteId and makes a save due.
     */
    public void resolveSite() {
        this.site = null;
        String mSiteId = this.siteId;
        if (mSiteId != null && !mSiteId.isEmpty()) {
            Site found = null;
            for (Site site2 : this.domain.getSites()) {
                if (Objects.equals(site2.siteId, mSiteId)) {
                    found = site2;
                    break;
                }
            }
            this.site = found;
        }
        Site current = this.site;
        if (current != null && current.getAccessRole() == AccessRole.RoleDenied) {
            setSite(null, false);
        }
    }

    /**
     * Starts generation generation2: every id counter goes to 0, so the next allocation gives 1,
     * and settings, units, scenes, events and profiles go back to revision 1.
     */
    public void resetForGeneration(int generation2) {
        synchronized (this.lock) {
            this.nextEventId = 0;
            this.nextSceneId = 0;
            this.nextUnitId = 0;
            this.nextControlId = 0;
            this.nextGroupId = 0;
            this.nextCircadianId = 0;
            this.generation = generation2;
            NetworkSettings settings2 = this.settings;
            if (settings2 != null && 1 != settings2.revision) {
                settings2.revision = 1;
                settings2.network.notifyChanged();
            }
            for (Unit device : getUnits()) {
                if (1 != device.revision) {
                    device.revision = 1;
                    device.notifyChanged(false, false);
                }
            }
            for (Scene scene : getScenes()) {
                scene.revision = 1;
            }
            for (Event event : getEventList()) {
                event.revision = 1;
            }
            for (CircadianProfile profile : getCircadianProfiles()) {
                profile.revision = 1;
            }
        }
        notifyChanged();
    }

    /**
     * Returns 1 without a token, 3 for the domain's own token, 4 when the first "/" part of the
     * token is the fixed vendor name checked here, and 2 for any other token.
     */
    public int getAccessLevel() {
        String str = this.token;
        if (str == null || str.isEmpty()) {
            return 1;
        }
        if (Objects.equals(this.domain.token, this.token)) {
            return 3;
        }
        String value = this.token;
        boolean isRigado = false;
        if (!TextUtils.isEmpty(value)) {
            // A token "X/abc" splits to "X" and "abc"; a token with no "/" gives one part, the
            // whole token.
            String[] parts = value.split("/");
            if (parts.length != 0) {
                isRigado = TextUtils.equals(parts[0], "Rigado");
            }
        }
        if (isRigado) {
            return 4;
        }
        return 2;
    }

    public final void askForResetWithEmail(String email, BooleanCallback callback) {
        View dialogLayout = this.domain.casa.getLayoutInflater().inflate(R.layout.dialog_reset_with_email, null);
        EditText editEmail = (EditText) dialogLayout.findViewById(R.id.resetemail);
        editEmail.setHint(R.string.placeholder_requiredEmail);
        UiUtils.styleEditText(this.domain.casa, editEmail);
        if (email != null && !email.isEmpty()) {
            editEmail.setText(email);
        }
        AlertDialog.Builder b2 = UiUtils.createDialogBuilder(this.domain.casa, R.string.msg_passwordReset, null, R.string.msg_enterAdminEmail, null, R.string.btn_ok,
                new ResetEmailClickListener(this, editEmail, callback), R.string.btn_cancel, new ResetEmailCancelListener(this,
                        callback));
        b2.setView(dialogLayout);
        UiUtils.showDialog(this.domain.casa, "resetPasswordWithEmail", b2, true);
    }

    /**
     * Only group cells match, by group id; ids of 0 or below give null.
     */
    public Cell findCellById(int id) {
        Cell root = this.grid;
        if (id > 0) {
            Iterator iterator = ((ArrayList) root.getCellsNoRoot()).iterator();
            Cell cell;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                cell = (Cell) iterator.next();
            } while (cell.type != CellType.CellTypeGroup || id != cell.groupId);
            return cell;
        }
        return null;
    }

    /**
     * Asks the cloud for a password reset for this network's id; the result goes to
     * PasswordResetCallback.
     */
    public final void resetPasswordOnline(BooleanCallback callback) {
        CloudConnector connector = this.domain.cloudConnector;
        PasswordResetCallback cb = new PasswordResetCallback(this, callback);
        connector.busy = true;
        String path = ErrorLog.newBuilder("network/password/").append(this.networkId).toString();
        connector.sendRequest(path, ErrorLog.concat("resetPasswordWithNetwork ", path, ": "), null, false, "GET", null, 0, cb);
    }

    /**
     * Wipes the network back to an unknown, not found one: stops it, clears the controller and
     * images, drops keys, passwords and ids, and empties all lists.
     */
    public final void resetToNotFound() {
        Log2.log(this + " resetToNotFound");
        deactivate();
        this.controller.reset();
        for (BitmapSource2 img : getImages()) {
            img.reset();
        }
        this.status = NetworkStatus.NetworkStatusNotFound;
        this.networkType = NetworkType.NetworkTypeUnknown;
        this.session = null;
        this.loginPassword = null;
        this.visitorKey = null;
        this.managerKey = null;
        this.networkId = null;
        this.guestPassword = null;
        synchronized (this.units) {
            this.units.clear();
        }
        synchronized (this.photos) {
            this.photos.clear();
        }
        synchronized (this.scenes) {
            this.scenes.clear();
        }
        synchronized (this.events) {
            this.events.clear();
        }
        synchronized (this.images) {
            this.images.clear();
        }
        // With the type now Unknown this only clears saveDueTime and stamps lastExportTime; no
        // file is written and no sync starts.
        exportAndSynchronize(null);
    }

    /**
     * setBits(0b0101, 0b0011, false) gives 0b0100; with true it gives 0b0111.
     */
    public static int setBits(int value, int mask, boolean set) {
        return set ? value | mask : value & ~mask;
    }

    public static void maskField(JSONObject object, String field) throws JSONException {
        // Any value present becomes "******", a missing or null one "<nil>", so the export shows
        // only whether a secret was set.
        object.put(field, object.optString(field, null) != null ? "******" : "<nil>");
    }

    public static int randomChannel(Random random) {
        // nextInt(35)+2 gives 2..36; values from 12 up move by 2, so results are 2..11 or 14..38
        // and never 12 or 13.
        int c = random.nextInt(35) + 2;
        return c >= 12 ? c + 2 : c;
    }

    /**
     * True when any bit of flag is set in settingsFlags.
     */
    public final boolean isDemoFlag(int flag) {
        return (flag & this.settingsFlags) != 0;
    }

    @Override
    public void setLevel(float level) {
        // No unit is passed, unlike previewLevels.
        this.controller.setLevel(level, null);
    }

    /**
     * Shows a unit's dimming limits while they are dragged: the unit goes to the point level
     * (0..1) of minLevel..maxLevel, for example 0.02 near the lower limit and 1 at the upper one.
     * Nothing is stored; the unit's own levels stay as they are.
     */
    public void previewLevels(float level, float minLevel, float maxLevel, Unit unit) {
        if (unit != null) {
            this.controller.setLevel(minLevel + (maxLevel - minLevel) * level, unit);
        }
    }

    public final int getImageCount() {
        synchronized (this.images) {
            // Read under the list's lock so the size matches a concurrent add.
            return this.images.size();
        }
    }

    @Override
    public void setColorTemperature(int colorTemperature) {
        this.controller.setColorTemperature(colorTemperature, null);
    }

    /**
     * A copy, so callers may loop while images are added.
     */
    public final List<BitmapSource2> getImages() {
        synchronized (this.images) {
            return new ArrayList<>(this.images);
        }
    }

    public List<Scene> getScenes() {
        return (List<Scene>) UiUtils.unmodifiable(copyScenes());
    }

    /**
     * A copy taken under the lock; getScenes wraps one as unmodifiable.
     */
    public final List<Scene> copyScenes() {
        synchronized (this.scenes) {
            return new ArrayList<>(this.scenes);
        }
    }

    /**
     * Loads only identity fields from a summary; fromDisk makes a save due.
     */
    public void loadIdentity(JSONObject object, boolean fromDisk) {
        this.networkId = object.optString("id", null);
        this.uuid = object.optString("uuid", null);
        this.hueMac = object.optString("hueMAC", null);
        this.name = object.optString("name", null);
        this.networkType = NetworkType.fromValue(object.optInt("type", -1));
        this.grade = FirmwareGrade.fromValue(object.optInt("grade"));
        if (fromDisk) {
            markChanged();
        }
    }

    /**
     * The default object is not stored, so later changes to it are lost.
     */
    public PairingSettings getSecurityOptions() {
        PairingSettings pairingSettings = this.securityOptions;
        if (pairingSettings != null) {
            return pairingSettings;
        }
        return new PairingSettings();
    }

    public final void loadImages(JSONArray array) {
        if (array != null && array.length() >= 2) {
            // An odd length drops the last element: 5 entries give 4, so two images.
            int iterations = array.length() & ~1;
            int j = 0;
            while (j < iterations) {
                int next = j + 1;
                int index = array.optInt(j);
                j = next + 1;
                String url = array.optString(next);
                BitmapSource2 image = new BitmapSource2(this, index, url);
                synchronized (this.images) {
                    this.images.add(image);
                }
            }
        }
    }

    /**
     * Replaces the events in one step under the list's lock and marks the network changed.
     */
    public void setEvents(Collection<Event> events2) {
        synchronized (this.events) {
            this.events.clear();
            if (!events2.isEmpty()) {
                this.events.addAll(events2);
            }
        }
        notifyChanged();
    }

    @Override
    public void markChanged() {
        // Only makes a save due in 3 s; changed stays as it is.
        this.saveDueTime = System.currentTimeMillis() + 3000L;
    }

    @Override
    public void exportAndSync() {
        exportAndSynchronize(null);
    }

    public void setDemo(boolean enabled) {
        this.settingsFlags = setBits(this.settingsFlags, 1, enabled);
    }

    /**
     * Turns the gateway's extended logging option (bit 4 of settingsFlags, read by isClosed) on
     * or off.
     */
    public void updateOptionFlags(boolean enabled) {
        this.settingsFlags = setBits(this.settingsFlags, 4, enabled);
    }

    /**
     * Enables the controller once; a started network is left alone.
     */
    public void activate() {
        if (this.started) {
            return;
        }
        this.started = true;
        this.controller.enable();
    }

    /**
     * Starts the next generation, resetting every counter and revision.
     */
    public void nextGeneration() {
        resetForGeneration(this.generation + 1);
    }

    public boolean isOwnedByUser() {
        return getAccessLevel() == 3;
    }

    /**
     * False only while another device's gateway holds the network (access level 2). Networks
     * without a gateway, with this app's token or with a Rigado token are the user's own.
     */
    public boolean isSelfOwned() {
        return getAccessLevel() != 2;
    }

    /**
     * Adding null or an image already present does nothing; complete decides whether a save is
     * made due.
     */
    public void addImage(BitmapSource2 image, boolean complete) {
        boolean added;
        synchronized (this.images) {
            if (image != null && !this.images.contains(image)) {
                this.images.add(image);
                added = true;
            } else {
                added = false;
            }
        }
        if (added && complete) {
            markChanged();
        }
    }

    /**
     * Made on first use, so callers never get null.
     */
    public KeyList getKeyStore() {
        if (this.keyStore == null) {
            this.keyStore = new KeyList(this);
        }
        return this.keyStore;
    }

    public boolean isDemo() {
        return isDemoFlag(1);
    }

    public boolean isClosed() {
        return isDemoFlag(4);
    }

    public boolean isOpen() {
        return isDemoFlag(2);
    }

    public void setNetworkType(NetworkType type) {
        NetworkType networkType2 = this.networkType;
        // Demo networks keep their type; a real change marks the network changed and dispatches
        // code 26.
        if (networkType2 != NetworkType.NetworkTypeDemo && networkType2 != type) {
            this.networkType = type;
            notifyChanged();
            dispatch(26, this);
        }
    }

    /**
     * Keeps one all-units cell while more than one unit has a smart switch, placed at 1000 when no
     * position is given; otherwise removes it.
     */
    public final void updateTopCell(int position, boolean exportNow) {
        Cell root = this.grid;
        CellType type = CellType.CellTypeAllUnits;
        Cell cell = root.findCellByType(type, true);
        if (countUnits(false) > 1) {
            if (cell == null) {
                Cell created = new Cell(this, type);
                created.setPosition(position < 0 ? 1000 : position, exportNow);
                this.grid.insertCell(created, exportNow);
            }
        } else if (cell != null) {
            cell.remove(exportNow);
        }
    }

    /**
     * Made on first use and kept, unlike getSecurityOptions.
     */
    public NetworkSettings getSettings() {
        if (this.settings == null) {
            this.settings = new NetworkSettings(this);
        }
        return this.settings;
    }

    /**
     * Like updateTopCell, but needs nearby enabled and more than one connected unit, and uses
     * position 1001.
     */
    public final void updateNearbyCell(int position, boolean exportNow) {
        Cell root = this.grid;
        CellType type = CellType.CellTypeNearbyUnits;
        Cell cell = root.findCellByType(type, true);
        if (this.nearbyEnabled && countConnectedUnits() > 1) {
            if (cell == null) {
                Cell created = new Cell(this, type);
                created.setPosition(position < 0 ? 1001 : position, exportNow);
                this.grid.insertCell(created, exportNow);
            }
        } else if (cell != null) {
            cell.remove(exportNow);
        }
    }

    @Override
    public void setTint(float t) {
        this.controller.setTint(UiUtils.clamp(t), null);
    }

    /**
     * Only a NotFound network is flagged for a uuid lookup on the next sync.
     */
    public void markNotFound() {
        if (this.status == NetworkStatus.NetworkStatusNotFound) {
            this.needsResolve = true;
        }
    }

    public int getUnitChannel() {
        // Reads the high byte: 0x1E05 gives 30.
        return this.channels >> 8 & 0xff;
    }

    public List<CircadianProfile> getCircadianProfiles() {
        synchronized (this.circadianProfiles) {
            return new ArrayList<>(this.circadianProfiles);
        }
    }

    @Override
    public void setMode(int mode2) {
        this.controller.setMode(mode2, null);
    }

    /**
     * Group ids wrap from 256 to 1 without a new generation; the first id no group cell holds is
     * returned, 0 if all are taken.
     */
    public int allocateGroupId() {
        synchronized (this.lock) {
            for (int i = 0; i < 255; i++) {
                if (++this.nextGroupId > 255) {
                    this.nextGroupId = 1;
                }
                if (findCellById(this.nextGroupId) == null) {
                    return this.nextGroupId;
                }
            }
            return 0;
        }
    }

    /**
     * Ends the sync as failed: state none, waiting callbacks get false.
     */
    public void onSyncFailed() {
        Log2.log("synchronizeFailed: " + this);
        this.syncState = SyncState.STATE_NONE;
        finishSyncCycle(false);
    }

    public void notifyChanged() {
        // The log line appears once per change cycle; time, save and conflict flag are updated on
        // every call.
        if (!this.changed) {
            this.changed = true;
            Log2.log(this + " notifiyChanged");
        }
        this.lastChangeTime = System.currentTimeMillis();
        markChanged();
        markConflictDirty();
    }

    public boolean isSyncing() {
        return this.syncState != SyncState.STATE_NONE;
    }

    public boolean isDemoNetwork() {
        return this.networkType == NetworkType.NetworkTypeDemo;
    }

    public boolean isOnline() {
        return this.controller.isOnline();
    }

    public List<Unit> getUnits() {
        return (List<Unit>) UiUtils.unmodifiable(getUnitList());
    }

    @Override
    public void setColorXY(float x, float y) {
        this.controller.setColorXY(x, y, null);
    }

    /**
     * The directory is "place" plus the place id under the domain's data directory, made on each
     * call if missing; a failed mkdir is only logged.
     */
    public final File getNetworkDir() {
        File file = new File(this.domain.getDataDir(), ErrorLog.newBuilder("place").append(this.placeIdValue).toString());
        if (!file.mkdir() && !file.exists()) {
            Log2.log(this + "path mkdir failed " + file);
        }
        return file;
    }

    /**
     * A copy taken under the list's lock; the other getters wrap one or filter it.
     */
    public List<Unit> getUnitList() {
        synchronized (this.units) {
            return new ArrayList<>(this.units);
        }
    }

    public List<Album> getPhotoList() {
        return (List<Album>) UiUtils.unmodifiable(getPhotos());
    }

    @Override
    public List<Unit> getDisplayUnits() {
        ArrayList<Unit> devices = new ArrayList<>();
        for (Unit device : getUnitList()) {
            if (device.hasSmartSwitch()) {
                devices.add(device);
            }
        }
        return devices;
    }

    public final List<Album> getPhotos() {
        synchronized (this.photos) {
            return new ArrayList<>(this.photos);
        }
    }

    /**
     * Units for which isSwitchLike is true, sorted by UnitOrder when sort is true.
     */
    public List<Unit> getSortedUnits(boolean sort) {
        ArrayList<Unit> devices = new ArrayList<>();
        for (Unit d : getUnitList()) {
            if (d.isSwitchLike()) {
                devices.add(d);
            }
        }
        if (sort) {
            Collections.sort(devices, UnitOrder.COMPARATOR);
        }
        return devices;
    }

    public List<Event> getEventList() {
        synchronized (this.events) {
            return new ArrayList<>(this.events);
        }
    }

    /**
     * Units that need setup, sorted by name when sort is true.
     */
    public List<Unit> getSortedFixtures(boolean sort) {
        ArrayList<Unit> devices = new ArrayList<>();
        for (Unit d : getUnitList()) {
            if (d.needsSetup()) {
                devices.add(d);
            }
        }
        if (sort) {
            Collections.sort(devices, NameComparator.INSTANCE);
        }
        return devices;
    }

    @Override
    public void writeSummary(JSONObject root) throws JSONException {
        String str = this.uuid;
        if (str != null) {
            root.put("uuid", str);
        }
        String hueMac2 = this.hueMac;
        if (hueMac2 != null) {
            root.put("hueMac", hueMac2);
        }
        root.put("type", this.networkType.ordinal());
    }

    public boolean hasRole(AccessRole role) {
        // Demo networks hold every role; others need Loaded status and either the stored role or
        // the effective role to include role.
        return this.networkType == NetworkType.NetworkTypeDemo || (this.status == NetworkStatus.NetworkStatusLoaded && (this.role.includes(role) || getEffectiveRole().includes(role)));
    }

    public boolean isLoaded() {
        return this.status == NetworkStatus.NetworkStatusLoaded;
    }

    public boolean isAdmin() {
        return hasRole(AccessRole.RoleAdmin);
    }

    /**
     * State export for diagnostics: unit runtime data is added, secrets are masked and controller
     * runtime is attached; null when JSON fails.
     */
    public JSONObject exportDiagnostic() {
        try {
            JSONObject exported = exportState();
            JSONArray uv = exported.optJSONArray("units");
            if (uv != null) {
                int ucount = uv.length();
                if (ucount > 0) {
                    for (int i = 0; i < ucount; i++) {
                        JSONObject object = uv.optJSONObject(i);
                        if (object != null) {
                            // Runtime data is added from the unit with the exported device id, if
                            // it still exists.
                            Unit unit = findUnitById(object.optInt("deviceID"));
                            if (unit != null) {
                                unit.exportRuntime(object);
                            }
                            maskField(object, "securityKey");
                        }
                    }
                }
            }
            maskField(exported, "visitorKey");
            maskField(exported, "managerKey");
            maskField(exported, "guestPassword");
            maskField(exported, "managerPassword");
            maskField(exported, "loginPassword");
            maskField(exported, "session");
            maskField(exported, "keyStore");
            maskField(exported, "keyStorePending");
            exported.put("runtime", this.controller.getRuntime());
            return exported;
        } catch (JSONException e) {
            Log2.error(this + " exportDiagnostic " + e, e);
            return null;
        }
    }

    public boolean isManager() {
        return hasRole(AccessRole.RoleManager);
    }

    @Override
    public void setDelay(float delay) {
        this.controller.setDelay(UiUtils.clamp(delay), null);
    }

    /**
     * The gateway block is filled only when both token and name have text; otherwise an empty
     * object is exported.
     */
    public final JSONObject exportGateway() {
        JSONObject object = new JSONObject();
        try {
            if (UiUtils.hasText(this.token) && UiUtils.hasText(this.gatewayName)) {
                object.put("token", this.token);
                object.put("name", this.gatewayName);
                object.put("options", this.settingsFlags);
                object.put("notify", this.notify);
                if (this.gatewayValues == null) {
                    this.gatewayValues = new JSONObject();
                }
                this.gatewayValues.put("T1", this.gwT1);
                this.gatewayValues.put("T2", this.gwT2);
                object.put("values", this.gatewayValues);
            }
        } catch (JSONException e) {
            Log2.error("failed exportGateway for network " + this, e);
        }
        return object;
    }

    @Override
    public void reset() {
        this.controller.resetAll(null);
    }

    /**
     * NotFound and Loading are offline; otherwise type ordinal 1 needs Loaded status, ordinals 0,
     * 2, 3 and 5 count as online and other types do not.
     */
    public boolean isOnlineState() {
        NetworkStatus current = this.status;
        if (current != NetworkStatus.NetworkStatusNotFound && current != NetworkStatus.NetworkStatusLoading) {
            switch (this.networkType.ordinal()) {
                case 0:
                    return true;
                case 1:
                    return this.status == NetworkStatus.NetworkStatusLoaded;
                case 2:
                case 3:
                case 5:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public void setSaturation(float saturation) {
        this.controller.setSaturation(UiUtils.clamp(saturation), null);
    }

    /**
     * Stops the network and clears runtime and sync state, dropping waiting sync callbacks without
     * calling them.
     */
    public void resetRuntimeState() {
        deactivate();
        this.controller.reset();
        resetStates(false);
        this.syncState = SyncState.STATE_NONE;
        synchronized (this.syncCallbacks) {
            this.syncCallbacks.clear();
        }
        this.syncRequested = false;
        this.syncRetries = 0;
    }

    @Override
    public void stop() {
        this.controller.stop(null);
    }

    /**
     * The grid's cells as its root returns them.
     */
    public List<Cell> getGridCells() {
        return this.grid.getCellsList();
    }
}
