/*
 * Holds one network unit's configuration and live state, and turns user actions into new states
 * for it. The unit's FixtureInfo (fixtureType, plus an optional appearance override) decides which
 * controls exist, how raw control values map to 0–1 levels and how states are normalized, so
 * nearly every getter and setter goes through it. Setters edit a copy of the current ValueRef and
 * pass it to applyState, which stores it, records the last on level and forwards it to the
 * network's controller. applyStateFromAir only stores incoming states and refreshes sensorValues.
 * Config changes go through notifyChanged, which bumps revisions and tells the owning Network2,
 * while state changes only dispatch an event. importConfig reads the JSON that exportModes,
 * exportParameters, exportLabels and exportRuntime write parts of, and releaseControls must run
 * afterwards to turn the ids it read into the network's scene, unit and group objects.
 */
package app.control;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import veldenia.ambi.ui.Casa;

import app.util.Log2;
import app.util.UiUtils;

import app.core.bluetooth.Device;
import app.device.UnitDevice;
import app.bluetooth.device.AdvertisementFlag;
import app.bluetooth.device.CpuType;
import app.dali.device.DaliBus;
import app.dali.device.GatewayDevice;

import app.util.ErrorLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit implements UnitState, BitmapSource, ColorSource2 {
    public UnitStartupMode startupMode;
    public ManualControlBehaviour behaviour;
    /**
     * Operating modes in display order: each item's order equals its index when filled by
     * importConfig or resetModes, and the item at order 0 starts selected.
     */
    public final List<ControlItem> modes;
    public boolean legacyFixtures;
    public int position;
    public boolean suspended;
    /**
     * Appearance fixture chosen by setFixtureType or by the "appearance" id in importConfig. When
     * set, it supplies the default name, icon and driver type, and the button list of switch
     * units.
     */
    public FixtureInfo override;
    public Beacon beacon;
    public String uuid;
    /**
     * Registry cached by getUnitDetails; once set, later calls return it without consulting the
     * shared cache again.
     */
    public Registry unitDetails;
    public int groupId;
    public int deviceId;
    public String securityKey;
    public int hueId;
    /**
     * Current control values. getState replaces this field with the fixture-normalized form on
     * every read.
     */
    public ValueRef state;
    /**
     * Set to a placeholder in the constructor and replaced by importConfig. Most methods
     * dereference it directly, so it must stay non-null.
     */
    public FixtureInfo fixtureType;
    public UnitAddress address;
    /**
     * Fixture id looked up into fixtureType by importConfig; appearance is the id behind override,
     * with 0 meaning none.
     */
    public int type;
    public int appearance;
    /**
     * Both revisions rise together in notifyChanged(true, ...); importConfig maps a stored 0 to 1.
     */
    public int revision;
    public int configRevision;
    public int firmware;
    public CpuType cpuType;
    public SwitchConfig switchConfig;
    /**
     * Filled by applyStateFromAir under each control's getKey() value. getSensorValue looks up a
     * boxed Integer, so it finds only entries whose key is an equal Integer.
     */
    public final Map<Object, Double> sensorValues;
    public RotarySwitch rotarySwitch;
    public PresenceSensor sensor;
    public BitmapSource2 image;
    public final Network2 controller;
    /**
     * deviceId of the linked sensor unit; 0 means no link, and getLinkedSensor treats any value at
     * or below 0 as none.
     */
    public int linkedSensorId;
    /**
     * Only positive levels are stored (see setLastOnLevel), so switching off keeps the level
     * applyDefaultLevel restores; lastOnState is the matching state snapshot.
     */
    public float lastOnLevel;
    public ValueRef lastOnState;
    /**
     * Defaults to 100; importConfig replaces it only when the "gain" key yields something other
     * than its -1 default.
     */
    public float gain;
    public ControlActionCodec smartSwitch;
    /**
     * Eight slots read from keys "pushButton", "pushButton2" … "pushButton8"; a null slot means
     * the button has no config.
     */
    public final PushButton[] pushButtonRA;
    public boolean pushButtonToggleDisabled;
    public DaylightSensorConfig daylightSensor;
    /**
     * Level limits as 0–1 fractions; defaults are 0 for both minimums and 1 for maxLevel.
     * minOnLevel raises the restored level only in the Last startup mode.
     */
    public float minOnLevel;
    public float minLevel;
    public float maxLevel;
    /**
     * Scene the unit currently shows; setSceneId refreshes the old and new scene whenever it
     * changes.
     */
    public int sceneId;
    public boolean hasPendingUpdate;
    public Device device;
    public String name;
    public boolean online;
    public boolean on;
    public final List<ParameterValue> parameters;
    public int timeout;

    /**
     * applyState sets 3 and isActive treats 1 as inactive; incoming updates set it from
     * applyStateFromAir.
     */
    public int priority;

    /**
     * Custom control labels keyed by fixture index plus an offset. Keys from 256 up are exported
     * with a 'B' prefix and the key minus 256, lower keys with 'N'.
     */
    public final SparseArray<String> labels;

    /**
     * Bit field tested by hasAdvFlag; applyStateFromAir leaves it unchanged when passed 256.
     */
    public int advStatus;
    public int sequenceCounter;
    /**
     * Set once an unpair of the unit's device has been queued (BtDevice.unpair).
     */
    public boolean controllerSet;

    /**
     * The network must already have a domain, since the placeholder fixture (id 0) is built from
     * its casa. All eight push-button slots start null and the revision starts at 1.
     */
    @SuppressLint("UseSparseArrays")
    public Unit(Network2 network) {
        this.startupMode = UnitStartupMode.UnitStartupModeDefault;
        this.behaviour = ManualControlBehaviour.ManualControlBehaviourDefault;
        this.legacyFixtures = true;
        this.controller = network;
        this.modes = new ArrayList<>();
        this.fixtureType = new FixtureInfo(network.domain.casa, 0);
        this.revision = 1;
        this.gain = 100.0f;
        this.maxLevel = 1.0f;
        this.cpuType = CpuType.CPU_unknown;
        this.sensorValues = new HashMap<>();
        this.parameters = new ArrayList<>();
        this.pushButtonRA = new PushButton[8];
        this.labels = new SparseArray<>();
    }

    /**
     * Gives the label that every unit in the list shares for the control, or the fallback as soon
     * as one differs. For example labels "Desk" and "Desk" give "Desk", "Desk" and "Wall" give the
     * fallback. A null or empty list or a null fixture also gives the fallback. The loop also
     * compares the first unit with itself, which always matches.
     */
    public static String sharedLabel(Fixture fixture, List<? extends Unit> list, int offset, String fallback) {
        if (list != null && !list.isEmpty() && fixture != null) {
            String label = list.get(0).labelFor(fixture, offset, fallback);
            if (list.size() > 1) {
                for (Unit other : list) {
                    String label2 = other.labelFor(fixture, offset, fallback);
                    if (!Objects.equals(label, label2)) {
                        return fallback;
                    }
                }
            }
            return label;
        }
        return fallback;
    }

    /**
     * Formats a raw level as text, choosing the unit by the fixture's level format; level 0,
     * negative levels or a null unit give "". Format 2 scales over levelSteps: with 11 steps,
     * level 6 gives round(5·100/10) = "50%", and any level at or above the step count gives
     * "100%". Since a positive level is always at or above a single step, the division by steps−1
     * is never reached with 1 step. Format 1 uses raw = level−1, capped at 254 above 255, and
     * prints the scaled percent plus the raw value. Any other format prints level−1 as lux.
     */
    public static String describeLevel(int level, Unit unit) {
        FixtureInfo fixtureInfo;
        String result;
        if (unit == null) {
            fixtureInfo = null;
        } else {
            fixtureInfo = unit.fixtureType;
        }

        if (level > 0 && fixtureInfo != null) {
            int format = fixtureInfo.getLevelFormat();
            if (format != 1) {
                if (format != 2) {
                    result = String.format(Locale.US, "%d lux", level - 1);
                } else {
                    int steps = fixtureInfo.levelSteps;
                    level = level >= steps ? 100 : Math.round((level - 1) * 100.0f / (steps - 1));
                    result = String.format(Locale.US, "%d%%", level);
                }
            } else {
                int raw = level > 255 ? 254 : level - 1;
                int roundUp = raw > 0 ? 1 : 0;
                int percent = ErrorLog.scale(raw, 100, 0x100, roundUp);
                result = String.format(Locale.US, "%d%% [%d]", percent, raw);
            }
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Returns whether the fixture has a temperature control. When it does and bounds is non-null,
     * bounds must hold at least two slots and receives min then max; a null array lets callers
     * only ask.
     */
    @Override
    public boolean getLevelBounds(int[] bounds) {
        ValueRangeControl temperatureControl = this.fixtureType.temperatureControl;
        if (temperatureControl != null) {
            if (bounds != null) {
                bounds[0] = temperatureControl.min;
                bounds[1] = temperatureControl.max;
            }

            return true;
        }

        return false;
    }

    /**
     * Converts the 0–1 level to the primary control's raw value on a copy of the state. Working on
     * a copy matters: applyState skips a state equal to the stored one, and the same object always
     * compares equal. Does nothing without a primary control or state.
     */
    @Override
    public void setPrimaryLevel(float level) {
        Fixture primaryFixture = this.fixtureType.primaryControl;
        ValueRef state = this.getState();
        if (primaryFixture == null || state == null) {
            return;
        }

        ValueRef copy = state.copy();
        primaryFixture.setValue(primaryFixture.fromLevel(level), copy);
        this.applyState(copy, null);
    }

    /**
     * Gives a value from 1 to 4. It starts at 1 and becomes 2 with an RGB control, then an XY
     * control maps it through ((v−1)|2)+1: 1 becomes 3 and 2 becomes 4.
     */
    @Override
    public int getColorSupport() {
        int colorSupport = 1;
        if (this.fixtureType.rgbControl != null) {
            colorSupport = 2; // unboxed value of the second colour-support constant
        }

        return this.fixtureType.xyControl != null
                ? (((colorSupport - 1) | 2) + 1) : colorSupport;
    }

    /**
     * Without an XY control it returns a new point at (0.375, 0.375) each call; callers may change
     * it freely.
     */
    @Override
    public PointF getColorPoint() {
        if (this.fixtureType.xyControl != null) {
            return this.fixtureType.xyControl.pointForValue((int) this.fixtureType.xyControl.getValue(this.getState()));
        }
        PointF result = new PointF(0.375f, 0.375f);
        return result;
    }

    /**
     * Only a real change notifies, and without a revision bump or change event.
     */
    public void setAddress(UnitAddress address) {
        if (!Objects.equals(address, this.address)) {
            this.address = address;
            this.notifyChanged(false, false);
        }
    }

    /**
     * Sets the temperature value and resets the colour source control to 0 on the same copy, so
     * both reach applyState together. A null state gets through to applyState, which ignores it.
     */
    @Override
    public void setColorTemperature(int temperature) {
        FixtureInfo fixtureInfo = this.fixtureType;
        if (fixtureInfo.temperatureControl != null) {
            ValueRef state = this.getState();
            if (fixtureInfo.temperatureControl != null && state != null) {
                state = state.copy();
                int value = fixtureInfo.temperatureControl.valueForTemperature(temperature);
                fixtureInfo.temperatureControl.setValue(value, state);
                Fixture colorSourceFixture = fixtureInfo.colorSourceControl;
                if (colorSourceFixture != null) {
                    colorSourceFixture.setValue(0, state);
                }
            }

            this.applyState(state, null);
        }
    }

    /**
     * Changes the appearance override, not fixtureType. A positive appearance id drops any custom
     * image; setImage(null) does not call back here, because only a non-null image clears the
     * override. For switch units, switch entries whose button index falls between the new
     * fixture's button count and 3 are removed. For example, two buttons drop entries 2 and 3, and
     * four or more remove nothing.
     */
    public void setFixtureType(FixtureInfo fixtureInfo) {
        if (this.override != fixtureInfo) {
            this.override = fixtureInfo;
            int appearance = 0;

            if (fixtureInfo != null) {
                appearance = fixtureInfo.id;
            }
            this.appearance = appearance;

            if (appearance > 0) {
                this.setImage(null);
            }

            if (this.fixtureType.isSwitchUnit()) {
                SwitchConfig config = this.getSwitchConfig();
                int buttonIndex = this.getFixtureList().size();

                // drop switch entries beyond the buttons of the new fixture, up to four
                boolean hasButtonListChanged = false;
                for (; buttonIndex < 4; buttonIndex++) {
                    Object item;
                    List<?> items;
                    // Extended-grade firmware keeps per-button actions in switches; other grades
                    // keep bindings in buttons, so the entry is looked up and removed from the
                    // list that matches the grade.
                    if (config.unit.controller.grade == FirmwareGrade.FirmwareGradeExtended) {
                        item = config.getAction(buttonIndex, false);
                        if (item == null) {
                            continue;
                        }
                        items = config.switches;
                    } else {
                        item = config.getBinding(buttonIndex, false);
                        if (item == null) {
                            continue;
                        }
                        items = config.buttons;
                    }

                    items.remove(item);
                    hasButtonListChanged = true;
                }

                // Storing the config back onto its unit and bumping that unit's revision makes the
                // removed entries part of the saved configuration.
                if (hasButtonListChanged) {
                    Unit configUnit = config.unit;
                    configUnit.switchConfig = config;
                    configUnit.notifyChanged(true, false);
                }

                // Switch units always bump the config revision here, even when no entry was
                // removed; other units only post a change event.
                this.notifyChanged(true, true);
                return;
            }

            this.notifyChanged(false, true);
        }
    }

    /**
     * True for switch fixtures, fixtures with a temperature limit control, or those marked
     * switch-capable.
     */
    public boolean isSwitchLikeUnit() {
        return this.fixtureType.isSwitchFixture() || this.fixtureType.temperatureLimitControl != null || this.fixtureType.switchCapable ? true : false;
    }

    /**
     * Returns 0 when the fixture has no temperature control.
     */
    @Override
    public int getColorTemperature() {
        ValueRangeControl temperatureControl = this.fixtureType.temperatureControl;
        if (temperatureControl != null) {
            return temperatureControl.temperatureForValue((int) temperatureControl.getValue(this.getState()));
        }
        return 0;
    }

    /**
     * Averages the 0–1 levels of the fixture's level controls, or of its output controls for
     * category 24. For example, levels 0.2 and 0.6 give 0.4. With no controls it gives 0, which
     * toggleLevel and setLastOnLevel read as off.
     */
    @Override
    public float getAverageLevel() {
        boolean useOutputControls = this.fixtureType.category == 24;
        FixtureInfo fixtureInfo = this.fixtureType;
        ValueRef state = this.getState();
        List<Fixture> controls = useOutputControls ? fixtureInfo.getOutputControls() : fixtureInfo.getLevelControls();
        float average = 0;
        int count = 0;
        for (Fixture typedFixture : controls) {
            average += typedFixture.toLevel(typedFixture.getValue(state));
            ++count;
        }

        if (count > 0) {
            average /= (float) count;
        }

        return average;
    }

    /**
     * True for battery switch and push-button fixtures, or any fixture with a positive button
     * count or the hasButtons flag.
     */
    public boolean isSwitchLike() {
        FixtureInfo fixtureInfo = this.fixtureType;
        return fixtureInfo.type == FixtureType.FixtureTypeBatterySwitch || fixtureInfo.type == FixtureType.FixtureTypePushButton || fixtureInfo.buttonCount > 0 || fixtureInfo.hasButtons ? true : false;
    }

    /**
     * Units whose fixture has a smart switch. Only these get a cell in the network's grid and
     * count among its display units.
     */
    public boolean hasSmartSwitch() {
        return this.fixtureType.hasSmartSwitch;
    }

    /**
     * Sensors: battery sensors and fixtures with sensor modes. They are set up on the sensors
     * page, which lists the same units.
     */
    public boolean needsSetup() {
        return this.fixtureType.type == FixtureType.FixtureTypeBatterySensor || this.fixtureType.hasSensorModes();
    }

    /**
     * A switch unit or a fixture with buttons, whose buttons can be set to toggle.
     */
    public boolean hasToggleSwitch() {
        return this.fixtureType.isSwitch();
    }

    /**
     * Lamps with a Bluetooth address listen for beacons.
     */
    public boolean supportsBeacon() {
        return this.address != null && this.fixtureType.isLight();
    }

    /**
     * Units that take part in a network's extended upgrade: paired devices (with a Bluetooth
     * address) of a real fixture. The upgraded network finds them again by address.
     */
    public boolean needsUpgrade() {
        return this.address != null && this.fixtureType.isAddressable();
    }

    /**
     * Lamps get the extended upgrade's firmware update; switches are not updated but unpaired and
     * paired into the upgraded network (ExtendedUpgradePage, states 9 and 10).
     */
    public boolean supportsExtendedUpgrade() {
        return !this.fixtureType.isSwitch();
    }

    /**
     * A real change bumps the config revision and dispatches event 9 with this unit.
     */
    public void setBeacon(Beacon beacon) {
        if (!Objects.equals(beacon, this.beacon)) {
            this.beacon = beacon;
            this.notifyChanged(true, false);
            this.controller.dispatch(9, this);
        }
    }

    /**
     * Answers from the fixture alone: true exactly when it has a secondary control.
     */
    @Override
    public boolean isOn() {
        return this.fixtureType.secondaryControl != null;
    }

    /**
     * Returns 0 when the fixture has no secondary control.
     */
    @Override
    public float getDimmerLevel() {
        return this.fixtureType.secondaryControl != null ? this.fixtureType.secondaryControl.toLevel(this.fixtureType.secondaryControl.getValue(this.getState())) : 0.0f;
    }

    /**
     * Releases the previous image before replacing it. A non-null image clears the appearance
     * override through setFixtureType(null), so a custom image and an override are never both set
     * by this path. The image gets this unit's network, and a change event follows.
     */
    public void setImage(BitmapSource2 image) {
        if (image != this.image) {
            if (this.image != null) {
                this.image.release();
            }

            this.image = image;
            if (image != null) {
                this.setFixtureType(null);
            }

            if (this.image != null) {
                this.image.network = this.controller;
            }

            this.notifyChanged(false, true);
        }
    }

    @Override
    public boolean hasPrimaryControl() {
        return this.fixtureType.primaryControl != null;
    }

    /**
     * The key is fixture.index + offset. Blank text removes the label, and removing an absent key
     * returns without notifying. Changes notify without a revision bump. A null fixture does
     * nothing.
     */
    public final void storeLabel(String name, Fixture fixture, int offset) {
        if (fixture != null) {
            int ikey = fixture.index + offset;
            if (UiUtils.hasText(name)) {
                this.labels.put(ikey, name);
            } else {
                if (this.labels.get(ikey) == null) {
                    return;
                }

                this.labels.remove(ikey);
            }

            this.notifyChanged(false, false);
        }
    }

    /**
     * Acts when a null unit clears a positive id, even one whose unit is no longer found, or when
     * the unit differs from the currently linked one. Stores the unit's deviceId, 0 for null, then
     * bumps the revision and posts an event.
     */
    public void setLinkedSensor(Unit unit) {
        if ((unit == null && this.linkedSensorId > 0 || this.getLinkedSensor() != unit)) {
            int unitID = unit == null ? 0 : unit.deviceId;
            this.linkedSensorId = unitID;
            this.notifyChanged(true, true);
        }
    }

    /**
     * A name equal to the default name is stored as null, so name() keeps following the fixture or
     * override name if that later changes.
     */
    public void setName(String name) {
        if (name != null && name.equals(this.getDefaultName())) {
            name = null;
        }

        if (!Objects.equals(name, this.name)) {
            this.name = name;
            this.notifyChanged(false, true);
        }
    }

    /**
     * Both scenes are found before the id changes and refreshed after it, so each sees the unit's
     * new membership. Ids with no scene are skipped.
     */
    public final void setSceneId(int newId) {
        int prevId = this.sceneId;
        if (prevId != newId) {
            Scene prevScene = this.controller.findSceneById(prevId);
            Scene newScene = this.controller.findSceneById(newId);
            this.sceneId = newId;
            if (prevScene != null) {
                prevScene.refresh();
            }

            if (newScene != null) {
                newScene.refresh();
            }
        }
    }

    /**
     * Same copy-then-apply pattern as setPrimaryLevel, for the secondary control.
     */
    @Override
    public void setSecondaryLevel(float ratio) {
        Fixture secondaryFixture = this.fixtureType.secondaryControl;
        ValueRef state = this.getState();
        if (secondaryFixture != null && state != null) {
            ValueRef copy = state.copy();
            secondaryFixture.setValue(secondaryFixture.fromLevel(ratio), copy);
            this.applyState(copy, null);
        }
    }

    /**
     * Loads every config field from JSON without notifying. A null config changes nothing. Modes
     * are appended to the current list, not replaced, while parameters and labels are cleared
     * first.
     */
    public void importConfig(JSONObject config) {
        CpuType cpuType;
        if (config == null) {
            return;
        }

        // The image comes from the network's image set for the stored URL and is attached
        // directly, not through setImage.
        String imageUrl = config.optString("image", null);
        this.deviceId = config.optInt("deviceID");
        String uuid = config.optString("uuid", null);
        if (uuid != null) {
            this.uuid = uuid;
        }

        this.hueId = config.optInt("hueID");
        this.groupId = config.optInt("groupID");
        this.image = this.controller.getOrAddImage(imageUrl);
        if (this.image != null) {
            this.image.network = this.controller;
        }

        this.address = UnitAddress.parse(config.optString("address", null));
        // The cpu index defaults to 2 when absent; indexes outside CpuType.ALL, such as -1, give
        // CPU_unknown.
        int cpuCode = config.optInt("cpu", 2);
        if (cpuCode < 0 || cpuCode >= CpuType.ALL.length) {
            cpuType = CpuType.CPU_unknown;
        } else {
            cpuType = CpuType.ALL[cpuCode];
        }
        this.cpuType = cpuType;

        this.type = config.optInt("type");
        this.appearance = config.optInt("appearance");
        this.position = config.optInt("position");
        this.configRevision = config.optInt("configRevision");
        // A missing or zero revision counts as 1, matching the constructor default.
        this.configRevision = this.configRevision == 0 ? 1 : this.configRevision;
        this.revision = config.optInt("revision");
        this.revision = this.revision == 0 ? 1 : this.revision;
        this.firmware = UiUtils.toFirmwareCode(config.opt("firmware"));
        this.name = config.optString("name", null);
        // An empty stored name is treated as no name, so name() falls back to the default.
        if (this.name != null && this.name.isEmpty()) {
            this.name = null;
        }

        this.securityKey = config.optString("securityKey", null);
        this.sequenceCounter = config.optInt("sequenceCounter");
        // Loaded networks with legacyFixtures (true from the constructor) build fixtures through
        // FixtureFactory; others use the domain's lookup. When appearance is 0 the override keeps
        // whatever value it had.
        if (this.controller.isLoaded() && this.legacyFixtures) {
            this.fixtureType = FixtureFactory.create(this.type, this.controller.domain.casa);
            if (this.appearance > 0) {
                this.override = FixtureFactory.create(this.appearance, this.controller.domain.casa);
            }
        } else {
            this.fixtureType = this.controller.domain.getFixtureInfo(this.type);
            if (this.appearance > 0) {
                this.override = this.controller.domain.getFixtureInfo(this.appearance);
            }
        }

        // This must follow the fixture lookup, since both the default state and getDefaultName
        // (which reads override) depend on it.
        this.lastOnState = this.fixtureType.getDefaultState();
        if (Objects.equals(this.name, this.getDefaultName())) {
            this.name = null;
        }

        // Each mode's order continues from the current list size, and only the item that ends up
        // at order 0 is selected. Name keys run "unit_mode1", "unit_mode2", and so on. A
        // non-object entry still adds an item, without name or state.
        JSONArray modesArray = config.optJSONArray("modes");
        if (modesArray != null) {
            int modeCount = modesArray.length();
            int modeIndex;
            for (modeIndex = 0; modeIndex < modeCount; ++modeIndex) {
                ControlItem item = new ControlItem();
                item.order = this.modes.size();
                JSONObject modeJson = modesArray.optJSONObject(modeIndex);
                if (modeJson != null) {
                    item.name = modeJson.optString("name", null);
                    item.cycle = modeJson.optBoolean("cycle");
                    item.value = ValueRef.parse(modeJson.optString("state", null));
                }

                if (item.order == 0) {
                    item.setSelected(true);
                }

                this.modes.add(item);
                item.setNameKey(String.format(Locale.US, "unit_mode%d", item.order + 1));
                item.unit = this;
            }
        }

        // The smart switch comes from its own object, else from a legacy "actionConfig" code with
        // an "actions" array, else a default. The default is dim-and-save for addressable fixtures
        // and none for others. Every branch sets smartSwitch, which releaseControls relies on.
        JSONObject smartSwitchConfig = config.optJSONObject("smartSwitch");
        if (smartSwitchConfig != null) {
            this.smartSwitch = new ControlActionCodec(this);
            this.smartSwitch.importConfig(smartSwitchConfig);
            // The imported type is mapped through its ordinal as an ActionConfig code and back
            // into an action type.
            this.smartSwitch.type = ControlActionCodec.actionTypeFor(ActionConfig.fromCode(this.smartSwitch.type.ordinal()));
        } else {
            ActionConfig actionConfig = ActionConfig.fromCode(config.optInt("actionConfig", -1));
            if (actionConfig != null) {
                ControlActionType actionType = ControlActionCodec.actionTypeFor(actionConfig);
                this.smartSwitch = new ControlActionCodec(this, actionType);
                this.smartSwitch.actions = config.optJSONArray("actions");
            } else {
                ControlActionType actionType = this.fixtureType.isAddressable() ?
                        ControlActionCodec.actionTypeFor(ActionConfig.SmartSwitchDimAndSave) : ControlActionType.ControlActionTypeNone;
                this.smartSwitch = new ControlActionCodec(this, actionType);
            }
        }

        int i = 0;
        while (i < this.pushButtonRA.length) {
            // the first push button has no number suffix, the others start at 2
            StringBuilder keyBuilder = new StringBuilder().append("pushButton");
            PushButton pushButton = null;
            if (i > 0) {
                keyBuilder.append(i + 1);
            }
            JSONObject pushButtonCfg = config.optJSONObject(keyBuilder.toString());
            // An empty object counts as no config and leaves the slot null.
            if (pushButtonCfg != null && pushButtonCfg.length() > 0) {
                pushButton = new PushButton(this);
                pushButton.importConfig(pushButtonCfg);
            }

            this.pushButtonRA[i] = pushButton;
            ++i;
        }

        this.pushButtonToggleDisabled = config.optBoolean("pushButtonToggleDisabled");
        // A missing rotary switch or presence sensor section clears any previous one.
        JSONObject rotarySwitchConfig = config.optJSONObject("rotarySwitch");
        if (rotarySwitchConfig != null) {
            this.rotarySwitch = new RotarySwitch(this);
            this.rotarySwitch.importConfig(rotarySwitchConfig);
        } else {
            this.rotarySwitch = null;
        }

        JSONObject presenseSensorConfig = config.optJSONObject("presenceSensor");
        if (presenseSensorConfig != null) {
            this.sensor = new PresenceSensor(this);
            this.sensor.importConfig(presenseSensorConfig);
        } else {
            this.sensor = null;
        }

        Casa casa = this.controller.domain.casa;
        JSONObject switchConfigJson = config.optJSONObject("switchConfig");
        if (switchConfigJson != null) {
            this.switchConfig = new SwitchConfig(casa, this);
            SwitchConfig switchConfig = this.switchConfig;
            // The firmware grade picks the format: extended grade reads a "switches" array, other
            // grades read "buttons" plus exclusiveScenes.
            if (this.controller.grade == FirmwareGrade.FirmwareGradeExtended) {
                JSONArray switchesJson = switchConfigJson.optJSONArray("switches");
                if (switchesJson != null) {
                    int switchCount = switchesJson.length();
                    if (switchCount > 0) {
                        int switchIndex;
                        for (switchIndex = 0; switchIndex < switchCount; ++switchIndex) {
                            FirmwareSwitch firmwareSwitch = new FirmwareSwitch(this);
                            firmwareSwitch.importConfig(switchesJson.optJSONObject(switchIndex));

                            switchConfig.switches.add(firmwareSwitch);
                        }
                    }
                }
            } else {
                JSONArray buttonsJson = switchConfigJson.optJSONArray("buttons");
                if (buttonsJson != null) {
                    int buttonCount = buttonsJson.length();
                    if (buttonCount > 0) {
                        int i2;
                        for (i2 = 0; i2 < buttonCount; ++i2) {
                            JSONObject buttonJson = buttonsJson.optJSONObject(i2);
                            ButtonBinding btn = null;

                            if (buttonJson != null) {
                                btn = new ButtonBinding(casa, switchConfig);
                                btn.type = buttonJson.optInt("type", 0);
                                int actionConfigID = buttonJson.optInt("action", 0);
                                ButtonActionWrapper buttonAction;
                                // Action codes from 0x40 up address a firmware control element
                                // with index code−0x40, for example 0x43 gives index 3. Lower
                                // codes index ButtonAction.ALL, and out-of-range codes such as -1
                                // give ButtonActionNone.
                                if (actionConfigID >= 0x40) {
                                    ButtonAction firmwareAction = ButtonAction.ButtonActionControlUnitElementFirmware;
                                    buttonAction = new ButtonActionWrapper(firmwareAction);
                                    buttonAction.index = actionConfigID - 0x40;
                                } else {
                                    ButtonAction action;
                                    if (actionConfigID >= 0 && actionConfigID < ButtonAction.ALL.length) {
                                        action = ButtonAction.ALL[actionConfigID];
                                    } else {
                                        action = ButtonAction.ButtonActionNone;
                                    }

                                    buttonAction = new ButtonActionWrapper(action);
                                }
                                btn.command = buttonAction;
                                btn.unitId = buttonJson.optInt("target");
                            }

                            // Entries that are not JSON objects are skipped, so button positions
                            // can shift.
                            if (btn != null) {
                                switchConfig.buttons.add(btn);
                            }
                        }
                    }
                }
                switchConfig.exclusiveScenes = switchConfigJson.optBoolean("exclusiveScenes");
            }
            // longPressAllOff defaults to true but is always forced off for switch units.
            switchConfig.longPressAllOff = switchConfigJson.optBoolean("longPressAllOff", true);
            switchConfig.toggleDisabled = switchConfigJson.optBoolean("toggleDisabled");
            if (this.fixtureType.isSwitchUnit()) {
                switchConfig.longPressAllOff = false;
            }
        } else {
            this.switchConfig = null;
        }

        JSONObject daylightSensorConfig = config.optJSONObject("daylightSensor");
        if (daylightSensorConfig != null) {
            this.daylightSensor = new DaylightSensorConfig();
            // Missing daylight values default to sensitivity 5, tolerance 5 and calibration 0.
            this.daylightSensor.sensitivity = (float) daylightSensorConfig.optDouble("sensitivity", 5.0);
            this.daylightSensor.tolerance = (float) daylightSensorConfig.optDouble("tolerance", 5.0);
            this.daylightSensor.calibration = daylightSensorConfig.optInt("calibration", 0);
        } else {
            this.daylightSensor = null;
        }

        this.linkedSensorId = config.optInt("linkedSensor");
        // -1 serves as the "absent" marker, so a stored gain of exactly -1 keeps the current gain.
        float gain = (float) config.optDouble("gain", -1.0);
        if (gain != -1.0f) {
            this.gain = gain;
        }

        int startupModeInt = config.optInt("startupMode", 0);
        UnitStartupMode unitStartupMode;
        // An index outside ALL_VALUES leaves startupMode null rather than the constructor default;
        // setStartupMode never stores null.
        if (startupModeInt < 0 || startupModeInt >= UnitStartupMode.ALL_VALUES.length) {
            unitStartupMode = null;
        } else {
            unitStartupMode = UnitStartupMode.ALL_VALUES[startupModeInt];
        }

        this.startupMode = unitStartupMode;
        this.minOnLevel = (float) config.optDouble("minOnLevel", 0.0);
        this.minLevel = (float) config.optDouble("minLevel", 0.0);
        this.maxLevel = (float) config.optDouble("maxLevel", 1.0);
        this.behaviour = ManualControlBehaviour.fromValue(config.optInt("behaviour"));
        this.timeout = config.optInt("timeout");
        this.beacon = Beacon.fromJson(config.optJSONObject("beacon"));
        this.parameters.clear();
        JSONArray parametersArray = config.optJSONArray("parameters");
        if (parametersArray != null) {
            int paramCount = parametersArray.length();
            if (paramCount > 0) {
                int paramIndex;
                for (paramIndex = 0; paramIndex < paramCount; ++paramIndex) {
                    List<ParameterValue> parameters = this.parameters;
                    JSONObject paramJson = parametersArray.optJSONObject(paramIndex);
                    ParameterValue parameterValue = null;
                    if (paramJson != null) {
                        int tag = paramJson.optInt("tag");
                        // A missing parameter value becomes the empty string.
                        String value = UiUtils.orDefault(paramJson.optString("value", null), "");
                        parameterValue = new ParameterValue(this, tag, value);
                    }

                    parameters.add(parameterValue);
                }
            }
        }

        JSONObject labelsJson = config.optJSONObject("labels");
        this.labels.clear();
        if (labelsJson != null) {
            Iterator<String> keysIterator = labelsJson.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                String labelValue = labelsJson.optString(key);
                // Label keys are a prefix letter plus a number: "N5" goes to key 5 and "B2" to 2 +
                // 0x100 = 258, the inverse of exportLabels. Keys with any other prefix or an
                // unparsable number are skipped.
                if (key != null && !key.isEmpty() && (key.charAt(0) == 'N' || key.charAt(0) == 'B') && labelValue != null) {
                    try {
                        int labelIndex = Integer.parseInt(key.substring(1));
                        if (key.charAt(0) == 'B') {
                            this.labels.put(labelIndex + 0x100, labelValue);
                        } else {
                            this.labels.put(labelIndex, labelValue);
                        }

                        Log2.debug(this + " importLabels ikey=" + labelIndex + " value=" + labelValue);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        // Runtime values are written straight into the fields, with no state event, scene refresh
        // or normalization.
        JSONObject runtimeConfig = config.optJSONObject("runtime");
        if (runtimeConfig != null) {
            this.state = ValueRef.parse(runtimeConfig.optString("state", null));
            this.online = runtimeConfig.optBoolean("online");
            this.sceneId = runtimeConfig.optInt("scene");
        }

        // getUnitDetails loads or creates the registry entry for this unit. Gateway settings are
        // read only when the model names a gateway.
        Registry details = this.getUnitDetails();
        if (details != null) {
            details.unit = this;
            Log2.debug("[import] UNIT Details = " + details.describe());
            GatewayDevice gateway = this.getDaliGateway();
            if (gateway != null) {
                gateway.fromJson(config.optJSONObject("daliGateway"));
            }
        }
    }

    /**
     * A change bumps the config revision but posts no change event.
     */
    public void setSmartSwitch(ControlActionCodec smartSwitch) {
        if (!Objects.equals(this.smartSwitch, smartSwitch)) {
            this.smartSwitch = smartSwitch;
            Log2.debug(this + " setSmartSwitch " + this.smartSwitch);
            this.notifyChanged(true, false);
        }
    }

    /**
     * True for units with an address that are not switch units and whose fixture id is not 300000;
     * it reports whether the setting applies, not the stored flag.
     */
    public boolean isPushButtonToggleDisabledFlag() {
        return this.address != null && !this.fixtureType.isSwitchUnit() && this.fixtureType.id != 300000 ? true : false;
    }

    /**
     * Ignores null states and units that are not active (offline, or priority 1). It acts only
     * when the state or the scene id (0 without a scene) differs. It stores the normalized state,
     * updates the last on level (setLastOnLevel ignores 0, so going dark keeps the previous
     * level), sets priority 3, posts a state event and sends the state through the network's
     * controller.
     */
    public void applyState(ValueRef state, Scene scene) {
        if (!this.isActive() || state == null) {
            return;
        }

        int sceneID = scene != null ? scene.sceneId : 0;
        if (!Objects.equals(this.state, state) || sceneID != this.sceneId) {
            this.state = this.fixtureType.normalizeState(state);
            Log2.debug(String.format(Locale.US, "Unit.setState %s[%d] => sid=%d, state=%s, stvalues={%s}",
                    this.name(), this.deviceId, sceneID, this.state, this.fixtureType.describeState(this.state)));
            this.setLastOnLevel(this.getAverageLevel());
            this.setSceneId(this.online && scene != null ? scene.sceneId : 0);
            this.priority = 3;
            this.notifyStateChange();
            if (this.online) {
                this.controller.controller.applyState(this, this.state, scene);
            }
        }
    }

    /**
     * Stores a state that came in from a device, without the isActive check and without sending
     * anything back out. If normalizing gives null, nothing at all is updated. The scene id is
     * kept only while online. Then every control with a sensor-type ordinal writes its current
     * value into sensorValues before one state event is posted.
     */
    public void applyStateFromAir(ValueRef state, int sceneID, boolean online, boolean on, int priority, int advStatus) {
        ValueRef stateUpdate = this.fixtureType.normalizeState(state);
        if (stateUpdate == null) {
            return;
        }
        Log2.debug(String.format(Locale.US, "Unit.setStateFromAir %s[%d] => sid=%d, on=%s, online=%s, pri=%d, con=%d, state=%s, stvalues={%s}", this.name(), this.deviceId, sceneID, on, online, priority, advStatus, stateUpdate, this.fixtureType.describeState(stateUpdate)));
        this.state = stateUpdate;
        this.priority = priority;
        this.online = online;
        this.on = on;
        if (advStatus != 256) {
            this.advStatus = advStatus;
        }

        int normalizedSceneID = online ? sceneID : 0;
        this.setSceneId(normalizedSceneID);
        this.setLastOnLevel(this.getAverageLevel());
        for (Fixture fixture : this.fixtureType.getAllControls()) {
            // The switch uses enum ordinals, so reordering FixtureControlType's constants changes
            // which branch runs. Ordinals 6, 7, 9, 20 and 21 store the raw value; 14 stores the
            // converted value unless the control belongs to a group.
            switch (fixture.getControlType().ordinal()) {
                case 6:
                case 7:
                case 9:
                    this.sensorValues.put(fixture.getKey(), (double) fixture.getValue(stateUpdate));
                    continue;
                case 13:
                    SensorGroupFixture sensorGroupFixture = (SensorGroupFixture) fixture;
                    double sensorValue = 0.0;
                    FormattedControl[] holder = new FormattedControl[1];
                    List<Fixture> all = sensorGroupFixture.getFixtureInfo().getAllControls();
                    // A grouped value picks its sensor through the nearest earlier group header,
                    // whose value is a 1-based index into the controls between header and this
                    // one. For example, header at 3 and this control at 7 give count 3; a header
                    // value of 2 converts through the control at 5 and stores under its key. An
                    // index of 0 or above count stores nothing.
                    int endIndex = all.indexOf(fixture);
                    if (endIndex > 0) {
                        int startIndex = endIndex;
                        // walk back to the group header that selects which sensor this value belongs to
                        while (startIndex > 0) {
                            --startIndex;
                            if (all.get(startIndex).getControlType() == FixtureControlType.FixtureControlTypeSensorGroup) {
                                int sensorIndex = (int) all.get(startIndex).getValue(stateUpdate);
                                int count = endIndex - startIndex - 1;
                                if (sensorIndex > 0 && sensorIndex <= count) {
                                    long bValue = sensorGroupFixture.getValue(stateUpdate);
                                    Log2.debug(sensorGroupFixture + " sensorindex=" + sensorIndex + " count=" + count + " endIndex=" + endIndex + " value=" + bValue);
                                    holder[0] = (FormattedControl) all.get(startIndex + sensorIndex);
                                    sensorValue = holder[0].convertValue(bValue);
                                }
                                break;
                            }
                        }
                    }
                    if (holder[0] != null) {
                        this.sensorValues.put(holder[0].getKey(), sensorValue);
                    }
                    break;
                case 14:
                    FormattedControl fc = (FormattedControl) fixture;
                    if (fc.inGroup) {
                        break;
                    }
                    this.sensorValues.put(fc.getKey(), fc.convertValue(fc.getValue(stateUpdate)));
                    break;
                case 20:
                case 21:
                    this.sensorValues.put(fixture.getKey(), (double) fixture.getValue(stateUpdate));
                    break;
            }
        }

        this.notifyStateChange();
    }

    /**
     * Trims the value, with null treated as "", then updates the matching parameter or adds one.
     * Scope 1 bumps the config revision only when the value really changed, while scope 2
     * dispatches event 12 on every call, even an unchanged one. Other scopes only store.
     */
    public void setParameterValue(String value, Gateway gw) {
        String cleanValue = value == null ? "" : value.trim();
        ParameterValue parameterValue = this.findParameter(gw.tag);
        if (parameterValue == null || !Objects.equals(parameterValue.value, cleanValue)) {
            if (parameterValue != null) {
                parameterValue.value = cleanValue;
            } else {
                parameterValue = new ParameterValue(this, gw.tag, cleanValue);
                this.parameters.add(parameterValue);
            }

            if (gw.scope == 1) {
                this.notifyChanged(true, false);
            }
        }
        if (gw.scope == 2) {
            this.controller.dispatch(12, parameterValue);
        }
    }

    /**
     * Counts a gradient control or any extra controls, not the fixture's secondaryControl field.
     */
    @Override
    public boolean hasSecondaryControl() {
        return this.fixtureType.gradientControl != null || !this.fixtureType.getExtraControls().isEmpty() ? true : false;
    }

    /**
     * A null fixture gives "" rather than the fallback. A blank stored label gives
     * fallback.toString(), so the fallback may only be null when a label is stored. Passing a
     * ControlLabel or ControlTitle delays building the default text until it is needed.
     */
    public final String labelFor(Fixture fixture, int offset, Object fallback) {
        String result = "";
        if (fixture != null) {
            String label = this.labels.get(fixture.index + offset);

            result = !UiUtils.hasText(label) ? fallback.toString() : label;
        }

        return result;
    }

    /**
     * Creates the DALI bus on first use and caches it on the registry entry, so later calls share
     * it. Only models containing "DALI" but not "DALI Gateway" get one. Without details, an entry
     * or a matching model it returns null or the cached bus.
     */
    public DaliBus getDaliDevice() {
        Registry unitDetails = this.getUnitDetails();
        if (unitDetails != null) {
            RegistryEntry entry = unitDetails.entry;
            if (entry != null) {
                if (entry.daliBus == null && entry.details.unit.fixtureType != null) {
                    String type = entry.details.unit.fixtureType.model;
                    if (type != null && type.contains("DALI") && !type.contains("DALI Gateway")) {
                        entry.daliBus = new DaliBus(entry.details);
                    }
                }

                return entry.daliBus;
            }
        }

        return null;
    }

    public void sendCommand(int cmd, boolean idempotent) {
        this.controller.controller.sendCommand(this, cmd, idempotent);
    }

    /**
     * Switch units decide by driver type, true for 1, 3 and 5 (the switch subtracts 1); other
     * units by the output type's ordinal, true for 0, 1 and 3. Both depend on constant order and
     * values.
     */
    public boolean isOffStateCheck() {
        if (this.fixtureType.isSwitchUnit()) {
            switch (this.getDriverType() - 1) {
                case 0:
                case 2:
                case 4:
                    return true;
                default:
                    return false;
            }
        }

        int type = this.fixtureType.outputType.ordinal();
        switch (type) {
            case 0:
            case 1:
            case 3:
                return true;
        }
        return false;
    }

    /**
     * Rebuilds the four default modes: the first uses the fixture's default state and is selected,
     * the other three use its off state. Smart-switch fixtures get a new smart switch,
     * dim-and-save with a gradient and none without. Level limits and startup mode return to
     * defaults. Nothing is notified, so callers must save.
     */
    public void resetModes() {
        this.modes.clear();
        ValueRef offState = this.fixtureType.getOffState();

        this.lastOnState = this.fixtureType.getDefaultState();
        ControlItem item1 = new ControlItem();
        item1.order = 0;
        item1.setNameKey("unit_mode1");
        item1.setSelected(true);
        item1.setValue(this.fixtureType.getDefaultState());
        item1.unit = this;
        this.modes.add(item1);
        ControlItem item2 = new ControlItem();
        item2.order = 1;
        item2.setNameKey("unit_mode2");
        item2.setSelected(false);
        item2.setValue(offState);
        item2.unit = this;
        this.modes.add(item2);
        ControlItem item3 = new ControlItem();
        item3.order = 2;
        item3.setNameKey("unit_mode3");
        item3.setSelected(false);
        item3.setValue(offState);
        item3.unit = this;
        this.modes.add(item3);
        ControlItem item4 = new ControlItem();
        item4.order = 3;
        item4.setNameKey("unit_mode4");
        item4.setSelected(false);
        item4.setValue(offState);
        item4.unit = this;
        this.modes.add(item4);
        if (this.fixtureType.hasSmartSwitch) {
            ControlActionType hasGradient = ControlActionType.ControlActionTypeNone;
            if (this.hasGradient()) {
                hasGradient = ControlActionType.ControlActionTypeDimAndSave;
            }

            this.smartSwitch = new ControlActionCodec(this, hasGradient);
        }

        // One branding vendor starts units in the Last mode with a one-third minimum on level; all
        // others use Default and 0.
        if (this.getCasa().domain.branding.vendor == Profile.Vendor.Occhio) {
            this.startupMode = UnitStartupMode.UnitStartupModeLast;
            this.minOnLevel = 0.333f;
        } else {
            this.startupMode = UnitStartupMode.UnitStartupModeDefault;
            this.minOnLevel = 0.0f;
        }

        this.minLevel = 0.0f;
        this.maxLevel = 1.0f;
    }

    @Override
    public boolean hasGradient() {
        return this.fixtureType.gradientControl != null ? true : false;
    }

    /**
     * Returns 0 when the fixture has no temperature limit control.
     */
    public int getTemperatureLimit() {
        return this.fixtureType.temperatureLimitControl != null ? (int) this.fixtureType.temperatureLimitControl.getValue(this.getState()) : 0;
    }

    /**
     * An index outside TemperatureStatus.ALL reads as normal. Without a status control, the
     * overheated advertisement flag decides.
     */
    public TemperatureStatus getTemperatureStatus() {
        TemperatureStatus status;
        if (this.fixtureType.temperatureStatusControl != null) {
            int index = (int) this.fixtureType.temperatureStatusControl.getValue(this.state);
            status = index < 0 || index >= TemperatureStatus.ALL.length ?
                    TemperatureStatus.TemperatureStatusNormal : TemperatureStatus.ALL[index];
        } else {
            status = this.hasAdvFlag(AdvertisementFlag.ADV_UNIT_OVERHEATED) ?
                    TemperatureStatus.TemperatureStatusIsOverheated : TemperatureStatus.TemperatureStatusNormal;
        }

        return status;
    }

    public Casa getCasa() {
        return this.controller.domain.casa;
    }

    /**
     * Keeps only the bits under ADV_UNIT_ALL_DATA_MASK and requires them to equal the flag's value
     * with bit 0x80 set. For example, a flag of 0x02 matches only when the masked status is
     * exactly 0x82, so one status matches at most one flag.
     */
    public final boolean hasAdvFlag(AdvertisementFlag flag) {
        AdvertisementFlag maskedFlag = AdvertisementFlag.ADV_UNIT_ALL_DATA_MASK;
        int flagValueWithMode = flag.value | 0x80;

        return (this.advStatus & maskedFlag.value) == flagValueWithMode;
    }

    /**
     * Switch units with an override list the override's items; setFixtureType counts these as the
     * button count.
     */
    public List<UnitItem> getFixtureList() {
        if (this.fixtureType.isSwitchUnit() && this.override != null) {
            return this.override.getItems();
        }

        return this.fixtureType.getItems();
    }

    @Override
    public boolean hasTertiaryControl() {
        return this.fixtureType.tertiaryControl != null;
    }

    /**
     * False only when there are no source controls and at most one output control.
     */
    @Override
    public boolean hasMultipleSources() {
        boolean multiple = true;
        if (this.fixtureType.getSourceControls().isEmpty() && this.fixtureType.getOutputControls().size() <= 1) {
            multiple = false;
        }
        return multiple;
    }

    public boolean isOfflineAddressable() {
        return this.address != null && !this.online ? true : false;
    }

    /**
     * Without a primary control it reports a mid level of 0.5.
     */
    @Override
    public float getLevel() {
        Fixture primaryFixture = this.fixtureType.primaryControl;
        if (primaryFixture != null) {
            return primaryFixture.toLevel(primaryFixture.getValue(getState()));
        }
        return 0.5f;
    }

    @Override
    public void setColorXY(float x, float y) {
        if (this.fixtureType.xyControl != null) {
            ValueRef updated = this.fixtureType.stateForXY(x, y, this.getState());
            this.applyState(updated, null);
        }
    }

    /**
     * Replaces the value of each parameter whose fixture definition has kind oldKey and whose
     * value parses in base 10 to oldValue. It returns whether any matched. An oldValue of 0 or
     * less never matches. Nothing is notified. For example, setGroupId moving group 4 to 9 turns
     * kind-7 values "4" into "9".
     */
    public final boolean updateLabelValue(int oldKey, int oldValue, String newLabel) {
        boolean hasMatch = false;
        if (this.parameters != null && !this.parameters.isEmpty()) {
            if (oldValue > 0) {
                for (ParameterValue p : this.parameters) {
                    Gateway t = null;
                    if (this.fixtureType != null) {
                        t = this.fixtureType.parameterForTag(p.tag);
                    }

                    if (t != null && oldKey == t.kind && oldValue == UiUtils.parseInt(p.value, 10)) {
                        hasMatch = true;
                        p.value = newLabel;
                    }
                }
            }
        }

        return hasMatch;
    }

    /**
     * The override's name takes precedence over the fixture's, matching the name setName and
     * importConfig compare against.
     */
    public final String getDefaultName() {
        return this.override != null ? this.override.name : this.fixtureType.name;
    }

    /**
     * A custom image wins, then the override's icon, loaded on first use and kept on the override.
     * Without either it returns null, and getIconOrDefault supplies the fixture's default.
     */
    public Bitmap getIcon() {
        if (this.image != null) {
            return this.image.getBitmap();
        }

        if (this.override != null) {
            if (this.override.icon == null) {
                this.override.loadIcon();
            }

            return this.override.icon;
        }

        return null;
    }

    /**
     * Like getDaliDevice, this creates the gateway once per registry entry, here for models
     * containing "DALI Gateway", and returns the cached one afterwards or null.
     */
    public GatewayDevice getDaliGateway() {
        String gatewayName;
        GatewayDevice result = null;

        Registry details = this.getUnitDetails();
        RegistryEntry registryEntry = details != null ? details.entry : null;
        if (registryEntry != null) {
            if (registryEntry.gateway == null) {
                FixtureInfo fixtureInfo = registryEntry.details.unit != null ? registryEntry.details.unit.fixtureType : null;
                gatewayName = fixtureInfo != null ? fixtureInfo.model : null;
                if (gatewayName != null && gatewayName.contains("DALI Gateway")) {
                    registryEntry.gateway = new GatewayDevice(registryEntry.details);
                }
            }

            result = registryEntry.gateway;
        }

        return result;
    }

    /**
     * On the first call it looks in the shared registry cache under the normalized key and rebinds
     * a hit to this unit. On a miss it parses the cached details text, logs it indented by 4, and
     * builds and caches a new Registry under the key. A JSON error while logging is only recorded;
     * the Registry is still built.
     */
    public Registry getUnitDetails() {
        if (this.unitDetails == null) {
            Casa casa = this.getCasa();
            String key = Registry.keyFor(this);
            this.unitDetails = (Registry) Registry.cache().get(Registry.normalizeKey(key));
            if (this.unitDetails == null) {
                Map<String, Object> registry = Registry.cache();
                JSONObject details = UiUtils.parseJson(Registry.readCached(key, casa));
                try {
                    String text = details != null ? details.toString(4) : "null";
                    Log2.debug("Cached unit details [" + key + "]: " + text);
                } catch (JSONException e) {
                    ErrorLog.logError("UnitDetails: load: ", e, e);
                }

                this.unitDetails = new Registry(key, this, details, casa);
                registry.put(key, this.unitDetails);
            } else {
                this.unitDetails.unit = this;
            }
        }

        return this.unitDetails;
    }

    /**
     * A fault control decides when present. Otherwise advertisement flags are checked in order:
     * short circuit 3, current limit 2, open circuit 4, and 1 when none is set.
     */
    public int getFaultCode() {
        int code;
        if (this.fixtureType.faultControl != null) {
            code = this.fixtureType.faultControl.faultCodeFor(this.state);
        } else {
            if (this.hasAdvFlag(AdvertisementFlag.ADV_UNIT_SHORT_CIRCUIT)) {
                code = 3;
            } else {
                if (this.hasAdvFlag(AdvertisementFlag.ADV_UNIT_CURRENT_LIMIT)) {
                    code = 2;
                } else {
                    if (this.hasAdvFlag(AdvertisementFlag.ADV_UNIT_OPEN_CIRCUIT)) {
                        code = 4;
                    } else {
                        code = 1;
                    }
                }
            }
        }

        return code;
    }

    /**
     * Returns the first parameter with the tag, or null; with duplicates, later entries are never
     * seen.
     */
    public final ParameterValue findParameter(int tag) {
        ParameterValue result = null;
        Iterator<ParameterValue> iter = this.parameters.iterator();
        ParameterValue candidate;
        do {
            if (!iter.hasNext()) {
                return result;
            }

            candidate = iter.next();
        }
        while (candidate.tag != tag);

        result = candidate;
        return result;
    }

    /**
     * A colour source of temperature draws the temperature's colour. Any other source, or none,
     * blends the fixture colour using the level. At primary level 0.75, rgbMix is 1 and
     * temperatureMix 0.5, so red 200 becomes round(255·(200/255+0.5)/1.5) = 218. At 0.25, rgbMix
     * is 0.5 and temperatureMix 1, giving 237. Level 0 yields 255 in every channel, and at level 1
     * no blending happens.
     */
    public int getDisplayColor() {
        ColorSource colorSource = null;
        FixtureInfo ft = this.fixtureType;
        ValueRef unitState = this.getState();
        if (ft.colorSourceControl != null) {
            int index = (int) ft.colorSourceControl.getValue(unitState);
            if (index >= 0 && index < ColorSource.ALL.length) {
                colorSource = ColorSource.ALL[index];
            }
        } else {
            // Without a colour source control, a temperature control alone selects the temperature
            // source.
            colorSource = ft.temperatureControl != null ? ColorSource.FixtureColorSourceTemperature : null;
        }

        if (colorSource == ColorSource.FixtureColorSourceTemperature && ft.temperatureControl != null) {
            return UiUtils.colorForTemperature(ft.temperatureControl.temperatureForValue(
                    (int) ft.temperatureControl.getValue(unitState)), 1f);
        }

        // blend the color towards white by the level of the primary or tertiary control
        float rgbMix = 1f;
        float temperatureMix = 0.0f;
        if (ft.primaryControl != null) {
            float level = this.getLevel();
            if (level <= 0.5f) {
                rgbMix = level * 2.0f;
                temperatureMix = 1.0f;
            } else {
                temperatureMix = (1.0f - level) * 2.0f;
            }
        } else if (ft.tertiaryControl != null) {
            // Fixtures without a primary control blend by the tertiary level alone; a level of 0
            // leaves the colour unchanged.
            temperatureMix = this.getTertiaryLevel();
        }

        int color = ft.getColor(unitState, this, 1.0f);

        if (temperatureMix != 0.0f) {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int a = Color.alpha(color);

            r = (int) Math.round(255.0 * ((((r * rgbMix) / 255.0f) + temperatureMix) / (rgbMix + temperatureMix)));
            g = (int) Math.round(255.0 * ((((g * rgbMix) / 255.0f) + temperatureMix) / (rgbMix + temperatureMix)));
            b = (int) Math.round(255.0 * ((((b * rgbMix) / 255.0f) + temperatureMix) / (rgbMix + temperatureMix)));

            color = Color.argb(a & 255, r & 255, g & 255, b & 255);
        }

        return color;
    }

    /**
     * Falls back to the definition's default value when the unit has no stored parameter with its
     * tag.
     */
    public String getParameterValue(Gateway gw) {
        String result = gw.defaultValue;
        ParameterValue p = this.findParameter(gw.tag);
        if (p != null) {
            result = p.value;
        }

        return result;
    }

    /**
     * Returns 0 when the fixture has no tertiary control.
     */
    @Override
    public float getTertiaryLevel() {
        Fixture tertiaryFixture = this.fixtureType.tertiaryControl;
        if (tertiaryFixture != null) {
            return tertiaryFixture.toLevel(tertiaryFixture.getValue(getState()));
        }
        return 0.0f;
    }

    /**
     * Writes each mode's name, cycle flag and serialized state. With exportColors, the state first
     * passes through the mode's own unit fixture's exportState. A null state leaves the "state"
     * key out, since org.json's put removes a key given null. A JSON error is logged and the
     * partly filled object is still added.
     */
    public final JSONArray exportModes(boolean exportColors) {
        JSONArray result = new JSONArray();
        for (ControlItem item : this.modes) {
            JSONObject obj = new JSONObject();
            try {
                ValueRef mode = item.value;
                Unit unit = item.unit;
                FixtureInfo fixture = null;
                if (unit != null) {
                    fixture = item.unit.fixtureType;
                }

                if (exportColors && fixture != null) {
                    mode = fixture.exportState(item.value);
                }

                obj.put("name", item.name);
                obj.put("cycle", item.cycle);
                obj.put("state", mode == null ? null : mode.serialize());
            } catch (JSONException e) {
                Log2.error("export failed for " + item, e);
            }

            result.put(obj);
        }

        return result;
    }

    /**
     * The level drives the tertiary control, not the primary one. When the fixture has both a
     * colour source and an RGB control, the source is set to 1 on the same copy. Does nothing
     * without a tertiary control or state.
     */
    @Override
    public void setLevel(float level) {
        FixtureInfo fixture = this.fixtureType;
        Fixture tertiaryFixture = fixture.tertiaryControl;
        ValueRef state = this.getState();
        if (tertiaryFixture != null && state != null) {
            ValueRef clone = state.copy();
            tertiaryFixture.setValue(tertiaryFixture.fromLevel(level), clone);
            if (this.fixtureType.colorSourceControl != null && this.fixtureType.rgbControl != null) {
                this.fixtureType.colorSourceControl.setValue(1, clone);
            }

            this.applyState(clone, null);
        }
    }

    /**
     * Writes each parameter as tag and value, with a null value written as "", the form
     * importConfig reads back.
     */
    public final JSONArray exportParameters() {
        JSONArray result = new JSONArray();
        for (ParameterValue param : this.parameters) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tag", param.tag);
                obj.put("value", UiUtils.orDefault(param.value, ""));
            } catch (JSONException e) {
                Log2.error(param + "export failed " + e, e);
            }

            result.put(obj);
        }

        return result;
    }

    /**
     * The comparison is by reference: only a different String object from localize counts as a
     * translation, even an equal one. Otherwise, and for a null fixture, it returns null.
     */
    public String resolveName(String text) {
        String resolved = null;
        String localized = this.fixtureType == null ? null : this.fixtureType.localize(text);
        if (localized != text) {
            resolved = localized;
        }

        return resolved;
    }

    /**
     * Inactive units are ignored. With no settings or no permission object, control counts as
     * allowed. Allowed units with several level controls, or no positive last on level, are
     * switched on by the network's controller. Otherwise they are restored to lastOnLevel, raised
     * to minOnLevel in the Last mode (0.2 with a minimum of 0.333 gives 0.333). Units without
     * permission are set to full level.
     */
    @Override
    public void applyDefaultLevel() {
        if (!this.isActive()) {
            return;
        }

        NetworkSettings settings = this.controller.settings;
        Permission perm = settings != null ? settings.permission : null;
        boolean hasControlPermission = perm != null ? perm.allowed : true;
        if (hasControlPermission) {
            List<Fixture> fixtures = this.fixtureType.getLevelControls();
            if (fixtures.size() > 1) {
                this.controller.controller.switchOn(this);
            } else if (this.lastOnLevel > 0.0f) {
                float levelToApply = this.lastOnLevel;
                if (this.startupMode == UnitStartupMode.UnitStartupModeLast) {
                    levelToApply = Math.max(this.lastOnLevel, this.minOnLevel);
                }
                this.setAllLevels(levelToApply);
            } else {
                this.controller.controller.switchOn(this);
            }
        } else {
            this.setAllLevels(1.0f);
        }
    }

    /**
     * Non-dimmer controls with a maximum of 1 get 1 for any positive level and 0 otherwise. The
     * others get maxValue·level truncated: maximum 254 at 0.5 gives 127, and 0.001 gives 0. Does
     * nothing without a state.
     */
    @Override
    public void setAllLevels(float level) {
        ValueRef currentState = this.getState();
        if (currentState == null) {
            return;
        }
        ValueRef updatedState = currentState.copy();
        for (Fixture fixture : this.fixtureType.getLevelControls()) {
            if (fixture.getControlType() != FixtureControlType.FixtureControlTypeDimmer && fixture.getMaxValue() == 1) {
                fixture.setValue(level > 0.0f ? 1 : 0, updatedState);
            } else {
                fixture.setValue((int) (fixture.getMaxValue() * level), updatedState);
            }
        }

        this.applyState(updatedState, null);
    }

    /**
     * Turns the target ids read by importConfig into scene, unit and group objects, so the network
     * must already hold them. smartSwitch is dereferenced without a check and must be set, as
     * importConfig always does. For legacy buttons, action ordinals 1, 2 and 5, and 3, 6 and 7
     * pick scenes, units and groups; others keep a null target. A beacon with sceneId 0 or less
     * keeps its current scene.
     */
    public void releaseControls() {
        this.smartSwitch.resolveTargets();
        for (PushButton button : this.pushButtonRA) {
            if (button != null) {
                button.resolveTargets();
            }
        }

        if (this.rotarySwitch != null) {
            this.rotarySwitch.resolveTargets();
        }
        if (this.sensor != null) {
            this.sensor.resolveTargets();
        }
        SwitchConfig config = this.switchConfig;
        if (config != null) {
            if (config.unit.controller.grade == FirmwareGrade.FirmwareGradeExtended) {
                for (FirmwareSwitch firmwareSwitch : config.switches) {
                    firmwareSwitch.resolveTargets();
                }
            } else {
                for (ButtonBinding switchButton : config.buttons) {
                    switchButton.target = null;
                    Network2 network = config.unit.controller;
                    Object resolved;
                    switch (switchButton.command.action.ordinal()) {
                        case 1:
                            resolved = network.findSceneById(switchButton.unitId);
                            break;
                        case 2:
                            resolved = network.findUnitById(switchButton.unitId);
                            break;
                        case 3:
                            resolved = network.findGroupById(switchButton.unitId);
                            break;
                        case 5:
                            resolved = network.findUnitById(switchButton.unitId);
                            break;
                        case 6:
                        case 7:
                            resolved = network.findGroupById(switchButton.unitId);
                            break;
                        default:
                            continue;
                    }
                    switchButton.target = resolved;
                }
            }
        }

        if (this.beacon != null) {
            Network2 network = this.controller;
            Beacon beacon = this.beacon;
            if (beacon.sceneId > 0 && network != null) {
                beacon.scene = network.findSceneById(beacon.sceneId);
            }
        }

    }

    /**
     * Returns NaN, not 0, when no value was stored under the key.
     */
    public double getSensorValue(int key) {
        if (this.sensorValues.containsKey(key)) {
            return this.sensorValues.get(key).doubleValue();
        }
        return Double.NaN;
    }

    @Override
    public Bitmap getBitmap() {
        return this.getIconOrDefault();
    }

    public FixtureInfo getFixtureInfo() {
        return this.fixtureType;
    }

    /** A unit is the set of just itself. */
    @Override
    public List<Unit> getUnits() {
        return Collections.singletonList(this);
    }

    /** The switch style of the unit's fixture. */
    public int getFaceplateStyle() {
        return getFixtureInfo().getSwitchStyle();
    }

    /** Handler of the main thread; the unit's DALI reads are posted on it. */
    public Handler getHandler() {
        // Builds a new Handler on the main looper each call.
        return new Handler(Looper.getMainLooper());
    }

    @Override
    public String getIconPath() {
        return null;
    }

    /**
     * Takes the CPU type from the new device, or unknown when detached, and posts only a state
     * event, so the config revision is untouched.
     */
    public void setDevice(Device device2) {
        if (device2 != this.device) {
            this.device = device2;
            if (device2 != null) {
                this.cpuType = device2.getCpuType();
            } else {
                this.cpuType = CpuType.CPU_unknown;
            }
            this.notifyStateChange();
        }
    }

    /**
     * Ignores values of 0 or less, and changes nothing else: no event and no revision bump.
     */
    public void setFirmware(int firmware) {
        if (firmware > 0 && firmware != this.firmware) {
            this.firmware = firmware;
        }
    }

    public int getHueId() {
        return this.hueId;
    }

    /**
     * When both the old and new ids are positive, every unit in the network rewrites kind-7
     * parameter values that named the old group, before the new id is stored. Moving to or from 0
     * skips this. The revision is bumped only when save is set and the network reports a manager.
     */
    public void setGroupId(int groupId, boolean save) {
        int oldGroupId = this.groupId;
        if (oldGroupId != groupId) {
            if (oldGroupId > 0 && groupId > 0) {
                for (Unit unit : this.controller.getUnits()) {
                    unit.updateLabelValue(7, this.groupId, Integer.toString(groupId));
                }
            }
            this.groupId = groupId;
            if (save && this.controller.isManager()) {
                this.notifyChanged(true, false);
            }
        }
    }

    /**
     * A fixture translation found by reference comparison wins; otherwise the string resource is
     * used when resId is positive, else the text unchanged.
     */
    @Override
    public String resolveLabel(String text, int resId, Casa casa) {
        FixtureInfo fixtureInfo = this.fixtureType;
        if (fixtureInfo != null) {
            String localized = fixtureInfo.localize(text);
            if (localized != text) {
                return localized;
            }
        }
        return resId > 0 ? UiUtils.getString(casa, resId) : text;
    }

    public Bitmap getIconOrDefault() {
        Bitmap bitmap = this.getIcon();
        if (bitmap != null) {
            return bitmap;
        }
        return this.fixtureType.getDefaultIcon();
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    /**
     * An event is posted only when the flag changes, but going offline clears the scene id on
     * every call.
     */
    public void setOnline(boolean online) {
        if (this.online != online) {
            Log2.debug("Set unit ONLINE=" + online + " " + this);
            this.online = online;
            this.notifyStateChange();
        }
        if (!online) {
            this.setSceneId(0);
        }
    }

    @Override
    public int getOrderIndex() {
        return 0;
    }

    @Override
    public int getFixtureValue() {
        return this.fixtureType.getColor(this.getState(), this, 1f);
    }

    /**
     * A null mode is ignored; a change bumps the config revision without an event.
     */
    public void setStartupMode(UnitStartupMode startupMode) {
        if (startupMode != null && startupMode != this.startupMode) {
            this.startupMode = startupMode;
            this.notifyChanged(true, false);
        }
    }

    public boolean isAddressable() {
        return this.fixtureType.isAddressable();
    }

    /**
     * Passes a ControlTitle, so the fixture's title is only built when no custom label is stored.
     */
    public String getLabelFor(Fixture fixture) {
        return this.labelFor(fixture, 0, new ControlTitle(fixture));
    }

    public void setDeviceId(int i) {
        if (i != this.deviceId) {
            this.deviceId = i;
            this.notifyChanged(false, false);
        }
    }

    public ControlActionCodec getSmartSwitch() {
        return this.smartSwitch;
    }

    public UnitStartupMode getStartupMode() {
        return this.startupMode;
    }

    /**
     * Normalizes and writes back the stored state on each call, so callers always receive the
     * normalized object that is now stored.
     */
    public ValueRef getState() {
        this.state = this.fixtureType.normalizeState(this.state);
        return this.state;
    }

    /**
     * The fixture turns the colour into a full state; nothing happens without a colour control.
     */
    @Override
    public void setColor(int color) {
        if (this.fixtureType.getColorControl() != null) {
            this.applyState(this.fixtureType.stateForColor(color, this, this.getState()), null);
        }
    }

    public boolean isControllable() {
        return this.address != null && !this.fixtureType.isPassive() ? true : false;
    }

    /**
     * Returns null when no sensor is linked or the network no longer has a unit with that id.
     */
    public Unit getLinkedSensor() {
        if (this.linkedSensorId > 0) {
            return this.controller.findUnitById(this.linkedSensorId);
        }
        return null;
    }

    /**
     * Creates and keeps an empty config on first use, so later calls and setFixtureType share one
     * object.
     */
    public SwitchConfig getSwitchConfig() {
        if (this.switchConfig == null) {
            this.switchConfig = new SwitchConfig(getCasa(), this);
        }

        return this.switchConfig;
    }

    public UnitAddress getAddress() {
        return this.address;
    }

    /**
     * Levels of 0 or less are ignored. The state snapshot is taken only while the current state's
     * average level is positive; a null state uses the fixture's default state, and otherwise a
     * copy is kept so later edits do not change it.
     */
    public void setLastOnLevel(float f) {
        if (f > 0.0f) {
            this.lastOnLevel = f;
            ValueRef valueRef = this.getState();
            if (this.getAverageLevel() > 0.0f) {
                ValueRef valueRef2;
                if (valueRef == null) {
                    valueRef2 = this.fixtureType.getDefaultState();
                } else {
                    valueRef2 = valueRef.copy();
                }
                this.lastOnState = valueRef2;
            }
            Object[] objArr = {this.lastOnLevel, this.lastOnState};
            Log2.debug(String.format(Locale.US, "Last ON level %.1f, state %s", objArr));
        }
    }

    public boolean isActive() {
        return this.online && this.priority != 1;
    }

    @Override
    public void setPosition(int position, boolean notify) {
        if (position != this.position) {
            this.position = position;
            if (notify) {
                this.notifyChanged(false, false);
            }
        }
    }

    /**
     * Returns a new mutable list holding only this unit on each call.
     */
    @Override
    public List<Unit> getGroupMembers() {
        ArrayList<Unit> arrayList = new ArrayList<>();
        arrayList.add(this);
        return arrayList;
    }

    /**
     * The list is new but the items are shared, so editing an item also changes this unit's modes.
     */
    public List<ControlItem> getModesCopy() {
        return new ArrayList<>(this.modes);
    }

    /**
     * Does nothing at all while hasPendingUpdate is set. postEvent posts a change event.
     * configChanged bumps both revisions, and every bump from revision 2000 on calls
     * nextGeneration. The controller is notified in every other case.
     */
    public void notifyChanged(boolean configChanged, boolean postEvent) {
        if (!this.hasPendingUpdate) {
            if (postEvent) {
                this.controller.dispatch(7, this);
            }
            if (configChanged) {
                int i = this.revision + 1;
                this.revision = i;
                this.configRevision++;
                if (i >= 2000) {
                    this.controller.nextGeneration();
                }
            }
            this.controller.notifyChanged();
        }
    }

    /**
     * Without a stored config it returns a new default object that is not kept, so changes to it
     * are lost unless stored in daylightSensor.
     */
    public DaylightSensorConfig getDaylightSensor() {
        if (this.daylightSensor != null) {
            return this.daylightSensor;
        }
        return new DaylightSensorConfig();
    }

    /**
     * Dispatches event 11 with this unit; unlike notifyChanged it ignores hasPendingUpdate and
     * bumps no revision.
     */
    public void notifyStateChange() {
        this.controller.dispatch(11, this);
    }

    @Override
    public String name() {
        String s = this.name;
        return s != null && !s.isEmpty() ? this.name : this.getDefaultName();
    }

    /**
     * The attached device, null while none is attached (getOrCreateDevice makes one).
     */
    public Device getDevice() {
        return this.device;
    }

    /**
     * Creates and keeps a UnitDevice on first use; unlike setDevice it leaves cpuType unchanged
     * and posts no event.
     */
    public Device getOrCreateDevice() {
        if (this.device == null) {
            this.device = new UnitDevice(this);
        }
        return this.device;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    /**
     * Writes the "runtime" object that importConfig reads back, with a null state written as "".
     * The device text is written but never read back by importConfig.
     */
    public void exportRuntime(JSONObject jSONObject) throws JSONException {
        JSONObject jSONObject1 = new JSONObject();
        ValueRef valueRef = this.state;
        jSONObject1.put("state", valueRef == null ? "" : valueRef.serialize());
        jSONObject1.put("online", this.online);
        jSONObject1.put("scene", this.sceneId);
        Device device2 = this.device;
        jSONObject1.put("device", device2 == null ? "" : device2.toString());
        jSONObject.put("runtime", jSONObject1);
    }

    @Override
    public void onDetached() {
    }

    /**
     * Creates and keeps a sensor with no action on first use.
     */
    public PresenceSensor getPresenceSensor() {
        if (this.sensor == null) {
            this.sensor = new PresenceSensor(this);
            this.sensor.setActionType(ControlActionType.ControlActionTypeNone);
        }
        return this.sensor;
    }

    /**
     * The inverse of the label import: key 5 becomes "N5" and key 258 becomes "B2".
     */
    public final JSONObject exportLabels() throws JSONException {
        JSONObject jSONObject = new JSONObject();
        int size = this.labels.size();
        for (int i = 0; i < size; i++) {
            int keyAt = this.labels.keyAt(i);
            String str = (String) this.labels.valueAt(i);
            StringBuilder sb = new StringBuilder();
            // keys from 256 up are stored with a 'B' prefix, the others with 'N'
            if (keyAt < 256) {
                sb.append('N');
            } else {
                sb.append('B');
                keyAt -= 256;
            }
            sb.append(keyAt);
            jSONObject.put(sb.toString(), str);
        }
        return jSONObject;
    }

    /**
     * Indexes outside 0–7 give null. An empty slot gives a new default button that is not stored,
     * with control-unit action when the fixture has a gradient and none otherwise.
     */
    public PushButton getPushButton(int index) {
        if (index >= 0 && index < this.pushButtonRA.length) {
            PushButton button = this.pushButtonRA[index];
            if (button != null) {
                return button;
            }
            return new PushButton(this, hasGradient() ? ControlActionType.ControlActionTypeControlUnit : ControlActionType.ControlActionTypeNone);
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Unit: id=%d, hueid=%d, addr=%s, cfgrev=%d, state=%s, online=%d, device=%s", new Object[]{Integer.valueOf(this.deviceId), Integer.valueOf(this.hueId), this.address, Integer.valueOf(this.revision), this.state, Integer.valueOf(this.online ? 1 : 0), this.device});
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /** As for other sets of units: a unit counts itself. */
    @Override
    public int getCount() {
        return getUnits().size();
    }

    /**
     * Any positive average level switches everything off; otherwise the unit goes back to its
     * default level.
     */
    @Override
    public void toggleLevel() {
        if (getAverageLevel() > 0.0f) {
            setAllLevels(0.0f);
        } else {
            applyDefaultLevel();
        }
    }

    public boolean isPushButtonToggleDisabled() {
        return this.pushButtonToggleDisabled;
    }

    /**
     * The override's driver type takes precedence over the fixture's.
     */
    public int getDriverType() {
        if (this.override != null) {
            return this.override.getDriverType();
        }
        return this.fixtureType.getDriverType();
    }

    /**
     * Releases the image and drops the device before the network removes the unit.
     */
    public void dispose() {
        BitmapSource2 image = this.image;
        if (image != null) {
            image.release();
        }

        this.device = null;
        controller.removeUnit(this);
    }

    /**
     * Unlike getPushButton, the default switch made here is kept, so later calls return the same
     * object.
     */
    public RotarySwitch getRotarySwitch() {
        if (this.rotarySwitch == null) {
            ControlActionType controlActionType = ControlActionType.ControlActionTypeNone;
            if (hasGradient()) {
                controlActionType = ControlActionType.ControlActionTypeControlUnit;
            }
            this.rotarySwitch = new RotarySwitch(this, controlActionType);
        }
        return this.rotarySwitch;
    }

    /**
     * Wraps a fixture so its label text is only fetched when toString is called; a null fixture
     * gives "".
     */
    public static final class ControlLabel {
        public final Fixture fixture;

        public ControlLabel(Fixture fixture) {
            this.fixture = fixture;
        }

        @Override
        public String toString() {
            return this.fixture != null ? this.fixture.getLabel() : "";
        }
    }

    /**
     * Same lazy wrapper for the fixture's title; getLabelFor uses it as the fallback for labelFor.
     */
    public static final class ControlTitle {
        public final Fixture fixture;

        public ControlTitle(Fixture fixture) {
            this.fixture = fixture;
        }

        @Override
        public String toString() {
            return this.fixture != null ? this.fixture.getTitle() : "";
        }
    }

}
