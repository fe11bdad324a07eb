/*
 * Models one action of a control: its type, its target (a unit, a group, or one or two scene
 * lists) and its timing values, and converts it to JSON and to a compact binary form. fromJson
 * stores unit, group and scene ids as pending values, so resolvePending must run afterwards, with
 * the owner's controller set, to turn them into objects. setType trims the targets to what the new
 * type uses and decides whether excludeOff survives. toBinary reserves a byte at offset 1 and
 * fills in the flags once the body is written. Scene lists are copied or changed under their own
 * locks for display and removal.
 */
package app.control;

import app.bluetooth.device.function.FunctionTypes.FunctionType;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bluetooth.device.dimmer.DimmerType;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.Util;

/**
 * An action of a control: its type, its target (unit, group or scenes) and its timing.
 */
public class ControlAction {
    /**
     * Unit holding this action. Its controller supplies the scene, unit and cell lookups in
     * resolvePending, resolveScenes and setScene, and the firmware grade in toBinary.
     */
    public Unit owner;
    /**
     * Saved to and restored from JSON. fromJson keeps the current value when the key is absent.
     */
    public int index;

    /**
     * May be read as null through the field; getType and setType replace null with None.
     */
    public ControlActionType type;
    /**
     * When false, toBinary sets flag 0x10 and describe appends the empty-set mark for ordinal 3.
     * setType clears it except on the transitions it lists.
     */
    public boolean excludeOff;
    /**
     * Seconds, as formatClock treats it; the constructor's default is 120.
     */
    public int lingerTime;
    /**
     * For presence types this is a control id in 1..255 picked by assignId, and for the
     * unit-element type it is the fixture id; 0 means none.
     */
    public int actionId;
    public int fadeTime;
    public int switchOffDelayTime;
    public int switchOffFadeTime;

    /**
     * Primary scene list. setType trims it to the length the type allows. It is final, so callers
     * change its contents but never replace it.
     */
    public final ArrayList<Scene> scenes;
    /**
     * Secondary scene list, kept by ordinals 12 and 13. toBinary writes it after the primary list.
     */
    public final ArrayList<Scene> scenes2;
    public Cell group;
    public Unit unit;

    /**
     * Ids read by fromJson and held until resolvePending looks them up. A value of 0 or null means
     * nothing is pending.
     */
    public int pendingUnitId;
    public int pendingGroupId;
    public JSONArray pendingScenes;
    public JSONArray pendingScenes2;

    /**
     * Writes four bytes: the control-type ordinal, a dimmer or function ordinal, the fixture id
     * and the settings byte; with no fixture all four bytes are zero. In extended mode, control
     * ordinals 15 to 18 index the channel functions and ordinal 1 indexes the dimmer functions,
     * and any other ordinal or an out-of-range index gives FunctionResponse. Otherwise dimmer and
     * alternate types are looked up, with the zero placeholder as the fallback.
     */
    public static void writeFixtureInfo(Fixture fixture, DataOutput output, boolean is_extended) throws IOException {
        int fixtureType = 0;
        if (fixture != null) {
            FixtureControlType controlType = fixture.getControlType();
            fixtureType = controlType.ordinal();
            if (controlType == FixtureControlType.FixtureControlTypeUnknown) {
                // Written as a byte, 256 ends up as 0
                fixtureType = 256;
            }
            output.writeByte(fixtureType);
            // Stays the zero placeholder outside extended mode for fixtures that are neither
            // dimmers nor use alternate types.
            Enum<?> dimmerType = DimmerType.__zeroPlaceHolder;
            if (is_extended) {
                switch (fixture.getControlType().ordinal()) {
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        int f = fixture.getTypeIndex();
                        // A negative index, or one past the table's end, falls back to
                        // FunctionResponse instead of throwing.
                        dimmerType = f < 0 || f >= FunctionType.CHANNEL_FUNCTIONS.length
                                ? FunctionType.FunctionResponse : FunctionType.CHANNEL_FUNCTIONS[f];
                        break;
                    }
                    case 1: {
                        int f = fixture.getTypeIndex();
                        dimmerType = f < 0 || f >= FunctionType.DIMMER_FUNCTIONS.length
                                ? FunctionType.FunctionResponse : FunctionType.DIMMER_FUNCTIONS[f];
                        break;
                    }
                    default:
                        dimmerType = FunctionType.FunctionResponse;
                        break;
                }
            } else {
                if (fixture.getControlType() == FixtureControlType.FixtureControlTypeDimmer) {
                    int dimmerTypeByte = fixture.getTypeIndex();
                    dimmerType = dimmerTypeByte < 0 || dimmerTypeByte >= DimmerType.DIMMER_VALUES.length
                            ? DimmerType.__zeroPlaceHolder : DimmerType.DIMMER_VALUES[dimmerTypeByte];
                } else if (fixture.usesAlternateTypes()) {
                    int dimmerTypeByte = fixture.getTypeIndex();
                    dimmerType = dimmerTypeByte < 0 || dimmerTypeByte >= DimmerType.ALTERNATE_VALUES.length
                            ? DimmerType.__zeroPlaceHolder : DimmerType.ALTERNATE_VALUES[dimmerTypeByte];
                }
            }
            output.writeByte(dimmerType.ordinal());
            output.writeByte(fixture.id);
            // Reuses fixtureType so that the shared write at the end emits the settings byte.
            fixtureType = fixture.settings;
        } else {
            // No fixture, just fill the blanks
            output.writeByte(0);
            output.writeByte(0);
            output.writeByte(0);
        }
        output.writeByte(fixtureType);
    }

    /**
     * @return the ids of the scenes as a json array
     */
    public static JSONArray scenesToJson(Iterable<Scene> scenes) {
        JSONArray array = new JSONArray();
        // A null iterable gives an empty array rather than null.
        if (scenes != null) {
            for (Scene scene : scenes) {
                array.put(scene.sceneId);
            }
        }
        return array;
    }

    /**
     * Turns null into None, then clears the targets the new type does not use: the unit, the
     * group, and the two scene lists trimmed to the count the type allows. For example, ordinals 4
     * and 11 keep at most two primary scenes and no secondary ones, ordinal 12 keeps two of each,
     * and ordinals 3 and 10 leave the primary list untrimmed. The second switch then decides
     * whether excludeOff is cleared.
     */
    public void setType(ControlActionType aType) {
        ControlActionType wasType = this.type;
        this.type = aType != null ? aType : ControlActionType.ControlActionTypeNone;
        switch (this.type.ordinal()) {
            case 0:
            case 6:
            case 14:
                if(this.type != wasType) {// Use existing target if available
                    this.unit = null;
                }
                this.group = null;
                trimScenes(0);
                trimScenes2(0);
                break;
            case 2:
            case 19:
                this.unit = null;
                this.group = null;
                trimScenes(1);
                trimScenes2(0);
                break;
            case 3:
            case 10:
                this.unit = null;
                this.group = null;
                trimScenes2(0);
                break;
            case 4:
            case 11:
                this.unit = null;
                this.group = null;
                trimScenes(2);
                trimScenes2(0);
                break;
            case 7:
            case 15:
            case 18:
                if(this.type != wasType) {// Use existing target if available
                    this.group = null;
                }
                this.unit = null;
                trimScenes(0);
                trimScenes2(0);
                break;
            case 12:
                this.unit = null;
                this.group = null;
                trimScenes(2);
                trimScenes2(2);
                break;
            case 13:
                this.unit = null;
                this.group = null;
                trimScenes(0);
                trimScenes2(2);
                break;
            default:
                this.unit = null;
                this.group = null;
                trimScenes(0);
                trimScenes2(0);
                break;
        }

        // Exclude-off is kept only for these type transitions
        switch (this.type.ordinal()) {
            case 3:
                if(aType == wasType) {
                    return;
                }
                break;
            case 11:
            case 12:
                // Switching between ordinals 11 and 12, in either direction, keeps excludeOff; any
                // other change into these ordinals clears it.
                switch (wasType.ordinal()) {
                    case 11:
                    case 12:
                        return;
                }
                break;
        }
        // Reached for every other type, and for ordinal 3 whenever the type actually changed.
        this.excludeOff = false;
    }

    /** For display representation */
    public final String scenesText() {
        return Scene.joinNames(getScenes());
    }

    public final String scenes2Names() {
        List<Scene> scenes2Array;
        // Copies the list under its lock so that joining the names never iterates while another
        // thread changes the list.
        synchronized (scenes2) {
            scenes2Array = new ArrayList<>(scenes2);
        }
        return Scene.joinNames(scenes2Array);
    }

    public final Scene sceneAt(int index) {
        // An index out of range gives null instead of throwing.
        if (index >= 0 && index < scenes.size()) {
            return scenes.get(index);
        }
        return null;
    }

    public final String sceneName(int index) {
        Scene scene = sceneAt(index);
        String name = scene != null ? scene.name : null;
        // Gives an empty string both for a missing scene and for a scene without a name.
        return name != null ? name : "";
    }

    /**
     * Builds a one-line summary chosen by type ordinal: scene names, a group label, a fixture, a
     * unit name, or scenes with clock-formatted times. Any ordinal not listed gives an empty
     * string.
     */
    public String describe() {
        switch (type.ordinal()) {
            default:
                return "";
            case 2:
            case 19:
                return sceneName(0);
            case 4:
                // Needs both scenes; with fewer, the description is empty.
                return scenes.size() >= 2 ? sceneName(0) + " \u2190\ufe0e\u2192\ufe0e " + sceneName(1) : "";
            case 7:
            case 15:
            case 18: {
                Cell group = this.group;
                return group != null ? group.label : "";
            }
            case 3: {
                // Joins the scene names with arrows, and a null name becomes a space. For example,
                // scenes A and B with excludeOff false give "A → B → ∅".
                StringBuilder tmpDescBuilder = new StringBuilder();
                for (Scene scene : getScenes()) {
                    if (tmpDescBuilder.length() > 0) {
                        tmpDescBuilder.append(" \u2192\ufe0e ");
                    }
                    String name = scene.name;
                    tmpDescBuilder.append(name != null ? name : " ");
                }
                if(!excludeOff) {
                    tmpDescBuilder.append(" \u2192\ufe0e \u2205");
                }
                return tmpDescBuilder.toString();
            }
            case 14: {
                UnitFixture fixture = getUnitFixture();
                return fixture != null ? fixture.toString() : "";
            }
            case 0:
            case 6: {
                Unit unit = this.unit;
                // With no explicit unit, the owner is shown instead, but only when the type is
                // ControlUnit or the owner is controllable; otherwise the result is empty.
                if (unit == null) {
                    Unit owner = this.owner;
                    if (owner == null || type != ControlActionType.ControlActionTypeControlUnit && !owner.isControllable()) {
                        return "";
                    }
                    unit = this.owner;
                }
                return unit.name();
            }
            case 10:
                return scenesText();
            case 11:
                return String.format(Locale.US, "%s [%s]", scenesText(), formatClock(lingerTime));
            case 12:
                String seconda;
                // Adds the switch-off stage only when a delay is set. For example, linger 90 and
                // delay 3600 give "... [01:30] → ∅ [1:00:00]".
                if (switchOffDelayTime > 0) {
                    seconda = String.format(Locale.US, "%s \u2192\ufe0e %s [%s] \u2192\ufe0e \u2205 [%s]", scenesText(),
                            scenes2Names(), formatClock(lingerTime), formatClock(switchOffDelayTime));
                } else {
                    seconda = String.format(Locale.US, "%s \u2192\ufe0e %s [%s]", scenesText(), scenes2Names(),
                            formatClock(lingerTime));
                }
                return seconda;
            case 13:
                return String.format(Locale.US, "%s [%s]", scenes2Names(), formatClock(lingerTime));
        }
    }

    /**
     * Gives H:MM:SS once an hour is reached, and otherwise MM:SS with padded minutes. For example,
     * 3725 gives 1:02:05 and 65 gives 01:05.
     */
    public static String formatClock(int seconds) {
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Same as formatClock, except that minutes are unpadded below an hour, so 65 gives 1:05.
     */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Looks up the fixture whose id is actionId in the unit's fixture type. The result is null
     * when there is no unit or no such fixture.
     */
    public final UnitFixture getUnitFixture() {
        Unit unit =  this.unit;
        if (unit != null) {
            Fixture fixture = unit.fixtureType.getFixture(actionId);
            if (fixture != null) {
                return new UnitFixture(this.unit, fixture);
            }
        }
        return null;
    }

    /**
     * Lists start empty. The default timings are a linger of 120, a fade of 10, a switch-off fade
     * of 10 and no switch-off delay.
     */
    public ControlAction(Unit anOwner) {
        owner = anOwner;
        type = ControlActionType.ControlActionTypeNone;
        scenes = new ArrayList<>();
        scenes2 = new ArrayList<>();
        lingerTime = 120;
        fadeTime = 10;
        switchOffDelayTime = 0;
        switchOffFadeTime = 10;
    }

    public ControlActionType getType() {
        if (type == null) {
            type = ControlActionType.ControlActionTypeNone;
        }
        return type;
    }

    /**
     * Gives presence types an id that no control of the preferred unit's network uses. Under the
     * network lock it advances the network's shared nextControlId through 1..255 with wraparound.
     * The id stays 0 when no unit is given or when all 255 probes hit existing controls. An id
     * already set is kept, and non-presence types other than the unit-element type get 0.
     */
    public void assignId(Unit preferedNetwork) {
        if (this.isPresenceType()) {
            if (actionId != 0) {
                // Already has an id...
                return;
            }
            int newId = 0;
            if (preferedNetwork != null) {
                Network2 network = preferedNetwork.controller;
                synchronized (network.lock) {
                    // Pick a unique id
                    for (int i = 0; i < 255; i++) {
                        // Wraps 255 to 1, so 0 is never handed out; for example, 255 advances to
                        // 1.
                        network.nextControlId = network.nextControlId + 1 <= 255 ? network.nextControlId + 1 : 1;
                        if (network.findControlByAddress(network.nextControlId) == null) {
                            newId = network.nextControlId;
                            break;
                        }
                    }
                }
            }
            actionId = newId;
        } else if (type == ControlActionType.ControlActionTypeControlUnitElement) {
            // The id is the fixture id here
        } else {
            // Only presence types carry a control id
            actionId = 0;
        }
    }

    /**
     * Returns null, since an action at this level has no origin.
     */
    public ControlAction getOrigin() {
        return null;
    }

    /**
     * Copies the type, id, targets, timings and excludeOff. List contents are replaced in place
     * because the lists are final. The owner, index and pending fields are left unchanged.
     */
    public void copyFrom(ControlAction other) {
        type = other.type;
        actionId = other.actionId;
        scenes.clear();
        scenes.addAll(other.scenes);
        scenes2.clear();
        scenes2.addAll(other.scenes2);
        group = other.group;
        unit = other.unit;
        fadeTime = other.fadeTime;
        switchOffDelayTime = other.switchOffDelayTime;
        switchOffFadeTime = other.switchOffFadeTime;
        lingerTime = other.lingerTime;
        excludeOff = other.excludeOff;
    }

    /**
     * Stores scenes as id arrays and the unit and group by id, with 0 when absent, which is the
     * form fromJson reads back into pending fields. A JSONException is logged and the partly
     * filled object is still returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.ordinal());
            json.put("id", actionId);
            json.put("scenes", scenesToJson(scenes));
            json.put("scenes2", scenesToJson(scenes2));
            json.put("unit", unit != null ? unit.deviceId : 0);
            json.put("group", group != null ? group.groupId : 0);
            json.put("lingerTime", lingerTime);
            json.put("fadeTime", fadeTime);
            json.put("switchOffDelayTime", switchOffDelayTime);
            json.put("switchOffFadeTime", switchOffFadeTime);
            json.put("excludeOFF", excludeOff);
            json.put("index", index);
        } catch (JSONException e) {
            Log2.error(this + " export: " + e, e);
        }
        return json;
    }

    /**
     * Writes the protocol type byte, a flags byte, then the target: the scene count and scene ids;
     * or a group id; or a unit id; or, for the unit-element type, 5, the unit id and four fixture
     * bytes. Flags start at 2, become 1 for a group or plain unit target and 0 for no target, and
     * gain 4, 8, 0x20, 0x40 and 0x10 for the optional parts.
     */
    public byte[] toBinary() {
        int type = ControlActionCodec.toProtocolType(this.type).ordinal();
        byte master = 0;
        int flags = 2;
        ByteWriter writer = new ByteWriter(16);
        try {
            writer.writeByte(type);
            // Placeholder for the flags, overwritten once all fields are known.
            writer.writeByte(master);

            int sceneNumber = scenes.size() + scenes2.size();
            if(sceneNumber > 0) {
                // PresenceAndAbsence also counts the empty separator slot, so two primary and two
                // secondary scenes give a count of 5.
                writer.writeByte(this.type == ControlActionType.ControlActionTypePresenceAndAbsence ? (sceneNumber + 1) : sceneNumber);
                for (Scene scene : scenes) {
                    writer.writeByte(scene.sceneId);
                }
                if (this.type == ControlActionType.ControlActionTypePresenceAndAbsence) {
                    // Empty slot between the two scene lists
                    writer.writeByte(0);
                }
                for (Scene scene : scenes2) {
                    writer.writeByte(scene.sceneId);
                }
            } else if(group != null) {
                writer.writeByte(group.groupId);
                flags = 1;
            } else if(unit != null) {
                if (this.type == ControlActionType.ControlActionTypeControlUnitElement) {
                    writer.writeByte(5);
                    writer.writeByte(unit.deviceId);
                    Fixture fixture =  unit.fixtureType.getFixture(actionId);
                    // Needs the owner and its controller to be set. Extended firmware makes
                    // writeFixtureInfo use the function tables.
                    boolean isExtended = owner.controller.grade == FirmwareGrade.FirmwareGradeExtended;
                    writeFixtureInfo(fixture, writer, isExtended);
                } else {
                    flags = 1;
                    writer.writeByte(unit.deviceId);
                }
            } else {
                flags = 0;
            }

            if (isPresenceType()) {
                // Each optional field is written only when positive, in the order linger, fade,
                // id, switch-off block, so a reader must use the flags to know which ones follow.
                if(lingerTime > 0) {
                    flags |= 4;
                    writer.writeShort(lingerTime);
                }
                if(fadeTime > 0) {
                    flags |= 8;
                    writer.writeShort(fadeTime);
                }
                if(actionId > 0) {
                    flags |= 0x20;
                    writer.writeByte(actionId);
                }
                if (this.type == ControlActionType.ControlActionTypePresenceAndAbsence && switchOffDelayTime > 0) {
                    flags |= 0x40;
                    // Delay is coded as two words, the first one is zero here
                    final int switchOnDuration = 0;
                    writer.writeShort(switchOnDuration);
                    // Delays above four hours (14400 s) are sent in minutes with the top bit set,
                    // capped at 0x7fff; for example, 18000 s becomes 0x8000 | 300.
                    if (switchOffDelayTime > 4 * 60 * 60) {
                        writer.writeShort(0x8000 | Math.min(0x7fff, switchOffDelayTime / 60));
                    } else {
                        writer.writeShort(switchOffDelayTime);
                    }
                    writer.writeShort(switchOffFadeTime);
                }
            }

            if(!excludeOff) {
                flags |= 0x10;
            }
            // The flags go into the byte reserved at offset 1
            writer.setByte(flags, 1);
        } catch (IOException e) {
            // The error is logged, and whatever bytes were written so far are returned.
            Log2.error(this + " exportBinary " + e, e);
        }
        return writer.toByteArray();
    }

    /**
     * Reads the keys written by toJson. An unknown or missing type index becomes None, missing
     * numbers become 0 (so lingerTime is not reset to 120), and a null object changes nothing.
     * Scenes, unit and group are only stored as pending ids until resolvePending runs.
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            int typeIndex = json.optInt("type", -1);
            this.type = typeIndex >= 0 && typeIndex < ControlActionType.VALUES.length ? ControlActionType.VALUES[typeIndex] :
                    ControlActionType.ControlActionTypeNone;

            actionId = json.optInt("id");
            pendingScenes = json.optJSONArray("scenes");
            pendingScenes2 = json.optJSONArray("scenes2");
            pendingUnitId = json.optInt("unit");
            pendingGroupId = json.optInt("group");
            lingerTime = json.optInt("lingerTime");
            fadeTime = json.optInt("fadeTime");
            switchOffDelayTime = json.optInt("switchOffDelayTime");
            switchOffFadeTime = json.optInt("switchOffFadeTime");
            excludeOff = json.optBoolean("excludeOFF");
            index = json.optInt("index", index);
        }
    }

    /**
     * Replaces the contents of destList with the scenes found by id on the owner's controller, and
     * an id with no match becomes a new Scene for that controller. A null or empty array, or a
     * null destList, leaves destList untouched. The owner and its controller must be non-null.
     */
    public void resolveScenes(JSONArray scenesList, Collection<Scene> destList) {
        if (scenesList != null) {
            int count = scenesList.length();
            if (count > 0 && destList != null) {
                destList.clear();
                for (int i = 0; i < count; i++) {
                    Scene scene = owner.controller.findSceneById(scenesList.optInt(i));
                    if (scene == null) {
                        scene = new Scene(owner.controller, owner.controller.site);
                    }
                    destList.add(scene);
                }
            }
        }
    }

    /**
     * Turns pending ids into objects and clears them, so a second call does nothing. Scene lists
     * are resolved through resolveScenes, which needs the owner. The unit and group are resolved
     * only when the owner has a controller and the id is positive, and each takes whatever the
     * lookup returns.
     */
    public void resolvePending() {
        if (pendingScenes != null) {
            resolveScenes(pendingScenes, scenes);
            pendingScenes = null;
        }
        if (pendingScenes2 != null) {
            resolveScenes(pendingScenes2, scenes2);
            pendingScenes2 = null;
        }
        Network2 controller = owner != null ? owner.controller : null;
        if (controller != null) {
            if (pendingUnitId > 0) {
                this.unit = controller.findUnitById(pendingUnitId);
                pendingUnitId = 0;
            }
            if (pendingGroupId > 0) {
                this.group = controller.findCellById(pendingGroupId);
                pendingGroupId = 0;
            }
        }
    }

    // Properties
    public Object getProperty(ActionParameter prop) {
        // Maps each ActionParameter ordinal to a field or derived value. Ordinals 5 and 16 both
        // read excludeOff, with 5 inverted. The scene lists are returned directly, not copied, and
        // unknown ordinals give null.
        switch (prop.ordinal()) {
            case 0:
                return unit;
            case 1:
                return group;
            case 2:
            case 6:
                return sceneAt(0);
            case 7:
                return sceneAt(1);
            case 3:
            case 4:
            case 8:
                return scenes;
            case 11:
                return lingerTime;
            case 12:
                 return fadeTime;
            case 9:
            case 10:
                return scenes2;
            case 13:
                return switchOffDelayTime;
            case 14:
                return switchOffFadeTime;
            case 15:
                return getUnitFixture();
            case 5:
                return !excludeOff;
            case 16:
                return excludeOff;
            default:
                return null;
        }
    }

    /**
     * Inverse of getProperty. Object values of the wrong type are ignored, but integer and boolean
     * values are cast directly, so null there throws NullPointerException and another type throws
     * ClassCastException.
     */
    public void setProperty(ActionParameter prop, Object value) {
        switch (prop.ordinal()) {
            case 0:
                if (value instanceof Unit) {
                    unit = (Unit) value;
                }
                break;
            case 1:
                if (value instanceof Cell) {
                    group = (Cell) value;
                }
                break;
            case 2:
            case 6:
                if (value instanceof Scene) {
                    setScene((Scene) value, 0);
                }
                break;
            case 7:
                if (value instanceof Scene) {
                    setScene((Scene) value, 1);
                }
                break;
            case 3:
            case 4:
            case 8: {
                if (value instanceof List) {
                    scenes.clear();
                    scenes.addAll((Collection<Scene>) value);
                }
                break;
            }
            case 9:
            case 10: {
                if (value instanceof List) {
                    scenes2.clear();
                    scenes2.addAll((Collection<Scene>) value);
                }
                break;
            }
            case 11:
                lingerTime = (Integer) value;
                break;
            // Setting the fade also sets the switch-off fade to the same value.
            case 12: {
                int time = (Integer) value;
                fadeTime = time;
                switchOffFadeTime = time;
            }
            break;
            case 13:
                switchOffDelayTime = (Integer) value;
                break;
            case 14:
                switchOffFadeTime = (Integer) value;
                break;
            case 5:
                excludeOff = !(boolean)(Boolean) value;
                break;
            case 16:
                excludeOff = (boolean)(Boolean) value;
                break;
            // Sets both the unit and actionId, which getUnitFixture later uses to find the same
            // fixture again.
            case 15: {
                if (value instanceof UnitFixture) {
                    UnitFixture unitFixture = (UnitFixture)value;
                    unit = unitFixture.unit;
                    actionId = unitFixture.fixture.id;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes from the end until at most count remain; a list that is already short enough is left
     * as it is.
     */
    public final void trimScenes(int count) {
        while (scenes.size() > count) {
            scenes.remove(scenes.size() - 1);
        }
    }

    public final void trimScenes2(int count) {
        while (scenes2.size() > count) {
            scenes2.remove(scenes2.size() - 1);
        }
    }

    /**
     * Pads the list with new Scenes for the owner's controller up to index, then replaces that
     * slot. For example, index 1 on an empty list adds two scenes and replaces the second.
     */
    public final void setScene(Scene aScene, int index) {
        while (scenes.size() <= index) {
            scenes.add(new Scene(owner.controller, owner.controller.site));
        }
        scenes.set(index, aScene);
    }

    /**
     * @param unit the removed unit
     * @return true if the model has changed
     */
    public boolean removeUnit(Unit unit) {
        // Compares by reference; a null argument never matches.
        if (unit != null && this.unit == unit) {
            this.unit = null;
            return true;
        }
        return false;
    }

    /**
     * @param scene the removed scene
     * @return true if the model has changed
     */
    public boolean removeScene(Scene scene) {
        // Removes one occurrence from each list, holding each list's lock.
        synchronized (scenes) {
            boolean changed = false;
            if (scene != null) {
                if (scenes.contains(scene)) {
                    scenes.remove(scene);
                    changed = true;
                }
                // The locks nest with scenes first and scenes2 second.
                synchronized (scenes2) {
                    if (scenes2.contains(scene)) {
                        scenes2.remove(scene);
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }

    public boolean removeGroup(Cell group) {
        if (group != null && this.group == group) {
            this.group = null;
            return true;
        }
        return false;
    }

    public List<Scene> getScenes() {
        // Returns a snapshot taken under the list's lock, so callers can iterate it freely.
        synchronized (scenes) {
            return new ArrayList<>(scenes);
        }
    }

    @Override
    public boolean equals(Object o) {
        // True for the same object, or for another ControlAction whose type, id, group and unit
        // (by reference), timings, excludeOff and both scene lists agree under Util.listsEqual.
        // The owner, index and pending fields are ignored.
        return this == o || (o instanceof ControlAction && 
            (type != ((ControlAction)o).type ||
            actionId != ((ControlAction)o).actionId ||
            group != ((ControlAction)o).group ||
            unit != ((ControlAction)o).unit ||
            fadeTime != ((ControlAction)o).fadeTime ||
            switchOffDelayTime != ((ControlAction)o).switchOffDelayTime ||
            switchOffFadeTime != ((ControlAction)o).switchOffFadeTime ||
            lingerTime != ((ControlAction)o).lingerTime ||
            excludeOff != ((ControlAction)o).excludeOff ||
            !Util.listsEqual(scenes, ((ControlAction)o).scenes, true) ||
            !Util.listsEqual(scenes2, ((ControlAction)o).scenes2, true)) == false);
    }

    /**
     * These three types carry a control id from assignId and the optional timing fields in
     * toBinary.
     */
    public final boolean isPresenceType() {
        return type == ControlActionType.ControlActionTypePresence ||
                type == ControlActionType.ControlActionTypePresenceAndAbsence ||
                type == ControlActionType.ControlActionTypeAbsence;
    }

    /**
     * Non-presence types never match, even when their actionId holds a fixture id.
     */
    public boolean matchesId(int i) {
        return isPresenceType() && actionId == i;
    }

    @Override
    public String toString() {
        return getClass().getName() +
                "(type=" + type + ", index=" + index + ", id=" + actionId +
                ", scenes=" + scenesText() + ", scenes2=" + scenes2Names() +
                 ", unit=" + unit + ", group=" + group + ")";
    }
}
