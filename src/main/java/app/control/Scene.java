package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scene of a network. A regular scene holds its member units with the state each one takes; an
 * animation (ChannelScene) plays a list of steps, each a scene or a wait; a conditional scene
 * (ControlScene) holds timed conditions that each pick scenes. Scenes with a groupId above 0 are
 * the network's copies of its site's scenes. Pages edit a copy (createCopy) and hand it back with
 * applyChanges. Changes are announced through Domain.notifyChange with code 17 (scene changed), 18
 * (colour or levels changed) and 19 (active state changed).
 */
public class Scene extends Action implements BitmapSource {
    /**
     * The scene icons, indexed by icon.
     */
    public static final int[] ICONS = {
        R.drawable.scene_icon_0, R.drawable.scene_icon_1, R.drawable.scene_icon_2, R.drawable.scene_icon_3,
        R.drawable.scene_icon_4, R.drawable.scene_icon_5, R.drawable.scene_icon_6, R.drawable.scene_icon_7,
        R.drawable.scene_icon_8, R.drawable.scene_icon_9, R.drawable.scene_icon_10, R.drawable.scene_icon_11,
        R.drawable.scene_icon_12, R.drawable.scene_icon_13, R.drawable.scene_icon_14, R.drawable.scene_icon_15,
        R.drawable.scene_icon_16, R.drawable.scene_icon_17, R.drawable.scene_icon_18, R.drawable.scene_icon_19,
    };

    public Network2 network;
    public final Site site;
    public Domain domain;
    public int sceneId;
    public int groupId;
    public int position;
    public int revision;
    public String uuid;
    public String name;
    public int icon;
    public int color;
    public boolean hidden;
    public boolean active;
    public float level;
    public boolean editing;
    /**
     * The member units of a regular scene, in order; memberStates holds the state of each.
     */
    public final List<Unit> members;
    public final Map<Unit, ValueRef> memberStates;
    public final List<SceneEntry> steps;
    public final List<SceneCondition> conditions;
    public int circadianId;
    public int daylight;
    public boolean repeat;
    public boolean staying;
    /**
     * Member entries read by loadJson, turned into units by resolveReferences.
     */
    public JSONArray pendingUnits;

    /**
     * A scene of network, or with no network a scene of site. It starts regular, at revision 1,
     * full level and white.
     */
    public Scene(Network2 network, Site site) {
        this.network = network;
        this.site = site;
        this.domain = network != null ? network.domain : site != null ? site.domain : null;
        this.revision = 1;
        this.level = 1.0f;
        this.color = 0xffffff;
        this.members = new ArrayList<>();
        this.memberStates = new HashMap<>();
        this.steps = new ArrayList<>();
        this.conditions = new ArrayList<>();
    }

    public SceneType getType() {
        return SceneType.SceneTypeRegular;
    }

    /**
     * The site of a network's group scene (groupId above 0), or the site of a scene without a
     * network. Null for the network's own scenes.
     */
    public Site getSite() {
        if (network != null) {
            return groupId > 0 ? network.site : null;
        }
        return site;
    }

    public final Casa getCasa() {
        return domain != null ? domain.casa : Casa.instance;
    }

    public static Bitmap getIconBitmap(Casa casa, int index) {
        int id = index >= 0 && index < ICONS.length ? ICONS[index] : R.drawable.icon_scene;
        return BitmapFactory.decodeResource(casa.getResources(), id);
    }

    /**
     * Names joined by ", ", with "?" for a scene without a name. Empty for null or no scenes.
     */
    public static String joinNames(Iterable<Scene> scenes) {
        StringBuilder sb = new StringBuilder();
        if (scenes != null) {
            for (Scene scene : scenes) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                String name = scene != null ? scene.name : null;
                sb.append(name != null && !name.isEmpty() ? name : "?");
            }
        }
        return sb.toString();
    }

    // ----- BitmapSource -----

    @Override
    public String name() {
        return name;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * The network's name, or the site's for a site scene.
     */
    @Override
    public String getIconPath() {
        if (network != null) {
            return network.name;
        }
        return site != null ? site.name : null;
    }

    /**
     * The scene colour with full alpha; pickers paint the icon background with it.
     */
    @Override
    public int getCount() {
        return 0xff000000 | color;
    }

    @Override
    public Bitmap getBitmap() {
        return getIconBitmap(getCasa(), icon);
    }

    // ----- Change handling -----

    public final void notifyListeners(int code) {
        Domain d = domain;
        if (d != null) {
            d.dispatch(code, this);
        }
    }

    /**
     * Raises the revision (2000 starts a new generation), flags the network for save and sync, and
     * tells listeners.
     */
    public void markChanged() {
        if (++revision >= 2000 && network != null) {
            network.nextGeneration();
        }
        if (network != null) {
            network.notifyChanged();
        }
        notifyListeners(17);
    }

    public void setName(String name) {
        if (name != null ? !name.equals(this.name) : this.name != null) {
            this.name = name;
            notifyListeners(17);
        }
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            notifyListeners(19);
        }
    }

    /**
     * A regular scene is active while any member unit reports this scene as its current one.
     */
    public void refresh() {
        if (getType() != SceneType.SceneTypeRegular || sceneId <= 0) {
            return;
        }
        boolean on = false;
        for (Unit unit : getUnits()) {
            if (unit.online && unit.sceneId == sceneId) {
                on = true;
                break;
            }
        }
        setActive(on);
    }

    public void setEditing(boolean editing) {
        // Leaving edit mode keeps the states the member units show now.
        if (this.editing && !editing) {
            for (Unit unit : getUnits()) {
                captureState(unit);
            }
        }
        this.editing = editing;
    }

    /**
     * Starts editing: the member units are set to their stored states so the lamps show the scene.
     */
    public void prepareEdit() {
        editing = true;
        for (Unit unit : getUnits()) {
            ValueRef state;
            synchronized (members) {
                state = memberStates.get(unit);
            }
            if (state != null) {
                unit.applyState(state, this);
            }
        }
    }

    /**
     * Takes over the settings, members, steps and conditions of an edited copy. For a group scene
     * the name, icon, colour and hidden flag also go to the copies in the site's other networks.
     */
    public void applyChanges(Scene edited) {
        if (edited == null || edited == this) {
            return;
        }
        copyContent(edited, this);
        markChanged();
        Site s = getSite();
        if (s != null && groupId > 0) {
            for (Network2 other : s.networks) {
                Scene copy = other != network ? other.findGroupById(groupId) : null;
                if (copy != null) {
                    copy.name = name;
                    copy.icon = icon;
                    copy.color = color;
                    copy.hidden = hidden;
                    copy.markChanged();
                }
            }
        }
    }

    // ----- Members -----

    /**
     * Member units of a regular scene; for animation and conditional scenes the units of the
     * scenes they play.
     */
    @Override
    public List<Unit> getUnits() {
        ArrayList<Unit> units = new ArrayList<>();
        collectUnits(units, 0);
        return units;
    }

    public final void collectUnits(List<Unit> out, int depth) {
        if (getType() == SceneType.SceneTypeRegular) {
            synchronized (members) {
                for (Unit unit : members) {
                    if (!out.contains(unit)) {
                        out.add(unit);
                    }
                }
            }
        } else if (depth < 8) {
            // The depth limit stops scenes that play each other.
            for (SceneEntry entry : getTargetEntries()) {
                if (entry.scene != null && entry.scene != this) {
                    entry.scene.collectUnits(out, depth + 1);
                }
            }
        }
    }

    public int getUnitCount() {
        return getUnits().size();
    }

    /**
     * Units of the scene whose network is n.
     */
    public int countUnitsIn(Network2 n) {
        int count = 0;
        for (Unit unit : getUnits()) {
            if (unit.controller == n) {
                count++;
            }
        }
        return count;
    }

    public boolean containsUnit(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (getType() == SceneType.SceneTypeRegular) {
            synchronized (members) {
                return members.contains(unit);
            }
        }
        return getUnits().contains(unit);
    }

    /**
     * Units of the scene's network, or of its site's networks, can be changed.
     */
    public boolean canModify(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (network != null) {
            return unit.controller == network;
        }
        return site != null && site.networks.contains(unit.controller);
    }

    /**
     * Adds the unit with the state it shows now. Returns false when it is already a member.
     */
    public boolean addUnit(Unit unit) {
        if (unit == null) {
            return false;
        }
        synchronized (members) {
            if (members.contains(unit)) {
                return false;
            }
            members.add(unit);
        }
        captureState(unit);
        notifyListeners(17);
        return true;
    }

    public boolean removeUnit(Unit unit) {
        boolean removed;
        synchronized (members) {
            removed = members.remove(unit);
            memberStates.remove(unit);
        }
        if (removed) {
            notifyListeners(17);
        }
        return removed;
    }

    public final void captureState(Unit unit) {
        ValueRef state = unit.getState();
        synchronized (members) {
            if (members.contains(unit)) {
                memberStates.put(unit, state != null ? state.copy() : null);
            }
        }
    }

    /**
     * The stored state of each member unit.
     */
    public Map<Unit, ValueRef> getMemberStates() {
        synchronized (members) {
            return new HashMap<>(memberStates);
        }
    }

    /**
     * One entry per unit of the scene, with the unit set.
     */
    public List<SceneEntry> getItems() {
        ArrayList<SceneEntry> items = new ArrayList<>();
        for (Unit unit : getUnits()) {
            SceneEntry entry = new SceneEntry(getCasa(), null);
            entry.unit = unit;
            items.add(entry);
        }
        return items;
    }

    /**
     * Whether a vertical pan can change a second value (such as colour temperature) of the unit,
     * or with no unit of any unit of the scene.
     */
    public boolean allowsVerticalPan(Unit unit) {
        if (unit != null) {
            return unit.hasSecondaryControl();
        }
        for (Unit u : getUnits()) {
            if (u.hasSecondaryControl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1 when a pan can only dim, 2 when it can also change a second value.
     */
    public int getPanMode() {
        return allowsVerticalPan(null) ? 2 : 1;
    }

    /**
     * Whether holding and dragging can change a third value of some unit.
     */
    public boolean allowsHoldAdjust() {
        for (Unit u : getUnits()) {
            if (u.hasTertiaryControl()) {
                return true;
            }
        }
        return false;
    }

    // ----- Level and colour -----

    @Override
    public float getLevel() {
        return active ? level : 0.0f;
    }

    /**
     * Level 0 switches the units off. Any other level sets each member unit to its stored state
     * and scales its level, so 0.5 shows the scene at half brightness.
     */
    @Override
    public void setLevel(float level) {
        float l = Math.max(0.0f, Math.min(1.0f, level));
        this.level = l;
        for (Unit unit : getUnits()) {
            if (l <= 0.0f) {
                unit.setLevel(0.0f);
                continue;
            }
            ValueRef state;
            synchronized (members) {
                state = memberStates.get(unit);
            }
            if (state != null) {
                unit.applyState(state, this);
            }
            if (l < 1.0f) {
                unit.setLevel(unit.getLevel() * l);
            }
        }
        setActive(l > 0.0f);
        notifyListeners(18);
    }

    /**
     * Sets every unit of the scene to the level, as a preview while a level is picked.
     */
    public void setAllLevels(float level) {
        for (Unit unit : getUnits()) {
            unit.setAllLevels(level);
        }
    }

    /**
     * The scene colour, shown behind its icon; 0xRRGGBB.
     */
    @Override
    public int getColor() {
        return color;
    }

    @Override
    public void setColor(int color) {
        int c = color & 0xffffff;
        if (c != this.color) {
            this.color = c;
            notifyListeners(18);
        }
    }

    // ----- Animation -----

    public List<SceneEntry> getSteps() {
        synchronized (steps) {
            return new ArrayList<>(steps);
        }
    }

    public void setSteps(List<SceneEntry> list) {
        synchronized (steps) {
            steps.clear();
            if (list != null) {
                steps.addAll(list);
            }
        }
        notifyListeners(17);
    }

    public void addStep(SceneEntry step) {
        if (step == null) {
            return;
        }
        step.type = SceneType.SceneTypeAnimation;
        synchronized (steps) {
            steps.add(step);
        }
        notifyListeners(17);
    }

    public void removeStep(SceneEntry step) {
        boolean removed;
        synchronized (steps) {
            removed = steps.remove(step);
        }
        if (removed) {
            notifyListeners(17);
        }
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        if (this.repeat != repeat) {
            this.repeat = repeat;
            notifyListeners(17);
        }
    }

    /**
     * Whether the last step stays on once a non-repeating animation ends.
     */
    public boolean isStaying() {
        return staying;
    }

    public void setStaying(boolean staying) {
        if (this.staying != staying) {
            this.staying = staying;
            notifyListeners(17);
        }
    }

    // ----- Conditions -----

    public List<SceneCondition> getConditions() {
        synchronized (conditions) {
            return new ArrayList<>(conditions);
        }
    }

    public void addCondition(SceneCondition condition) {
        if (condition == null) {
            return;
        }
        synchronized (conditions) {
            conditions.add(condition);
        }
        notifyListeners(17);
    }

    public void removeCondition(SceneCondition condition) {
        boolean removed;
        synchronized (conditions) {
            removed = conditions.remove(condition);
        }
        if (removed) {
            notifyListeners(17);
        }
    }

    /**
     * The entries of every condition in order, each condition's list followed by its drop
     * target, as the reorder helper expects.
     */
    public List<SceneEntry> getAllConditionEntries() {
        ArrayList<SceneEntry> list = new ArrayList<>();
        for (SceneCondition condition : getConditions()) {
            list.addAll(condition.getEntries());
            list.add(condition.dropTarget);
        }
        return list;
    }

    /**
     * Steps and condition entries, the entries that point at other scenes.
     */
    public final List<SceneEntry> getTargetEntries() {
        List<SceneEntry> list = getSteps();
        for (SceneCondition condition : getConditions()) {
            list.addAll(condition.getEntries());
        }
        return list;
    }

    // ----- Circadian and daylight -----

    /**
     * Id of the circadian profile the scene follows, 0 for none.
     */
    public int getCircadianId() {
        return circadianId;
    }

    public void setCircadianId(int id) {
        if (circadianId != id) {
            circadianId = id;
            notifyListeners(17);
        }
    }

    /**
     * The daylight sensor setting of the scene, 0 when daylight is not used.
     */
    public int getDaylightSetting() {
        return daylight;
    }

    // ----- Network bookkeeping -----

    /**
     * Places the scene in network with its id, group and position. Members from another network
     * are dropped, and a scene without a uuid gets one.
     */
    public void assignId(int id, int groupId, int position, Network2 network) {
        this.sceneId = id;
        this.groupId = groupId;
        this.position = position;
        if (this.network != network) {
            synchronized (members) {
                for (Unit unit : new ArrayList<>(members)) {
                    if (unit.controller != network) {
                        members.remove(unit);
                        memberStates.remove(unit);
                    }
                }
            }
            this.network = network;
            if (network != null) {
                this.domain = network.domain;
            }
        }
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
    }

    /**
     * A scene of the same kind, network and site with the same content and ids.
     */
    public Scene createCopy() {
        Scene copy;
        switch (getType()) {
            case SceneTypeAnimation:
                copy = new ChannelScene(network, domain);
                break;
            case SceneTypeConditional:
                copy = new ControlScene(network, domain);
                break;
            default:
                copy = network != null || site == null ? new RegularScene(network, domain) : new Scene(null, site);
                break;
        }
        copy.sceneId = sceneId;
        copy.groupId = groupId;
        copy.position = position;
        copy.revision = revision;
        copy.uuid = uuid;
        copy.active = active;
        copy.level = level;
        copyContent(this, copy);
        return copy;
    }

    public static void copyContent(Scene from, Scene to) {
        to.name = from.name;
        to.icon = from.icon;
        to.color = from.color;
        to.hidden = from.hidden;
        to.circadianId = from.circadianId;
        to.daylight = from.daylight;
        to.repeat = from.repeat;
        to.staying = from.staying;
        synchronized (to.members) {
            to.members.clear();
            to.memberStates.clear();
            synchronized (from.members) {
                to.members.addAll(from.members);
                for (Map.Entry<Unit, ValueRef> e : from.memberStates.entrySet()) {
                    to.memberStates.put(e.getKey(), e.getValue() != null ? e.getValue().copy() : null);
                }
            }
        }
        ArrayList<SceneEntry> steps = new ArrayList<>();
        for (SceneEntry step : from.getSteps()) {
            steps.add(step.copy());
        }
        synchronized (to.steps) {
            to.steps.clear();
            to.steps.addAll(steps);
        }
        ArrayList<SceneCondition> conditions = new ArrayList<>();
        for (SceneCondition condition : from.getConditions()) {
            conditions.add(condition.copy());
        }
        synchronized (to.conditions) {
            to.conditions.clear();
            to.conditions.addAll(conditions);
        }
    }

    /**
     * Drops the steps and condition entries that play a removed scene.
     */
    public void removeSceneRef(Scene removed) {
        if (removed == null) {
            return;
        }
        boolean changed = false;
        synchronized (steps) {
            for (SceneEntry step : new ArrayList<>(steps)) {
                if (step.scene == removed) {
                    steps.remove(step);
                    changed = true;
                }
            }
        }
        for (SceneCondition condition : getConditions()) {
            List<SceneEntry> entries = condition.getEntries();
            boolean conditionChanged = false;
            for (SceneEntry entry : new ArrayList<>(entries)) {
                if (entry.scene == removed) {
                    entries.remove(entry);
                    conditionChanged = true;
                }
            }
            if (conditionChanged) {
                condition.setEntries(entries);
                changed = true;
            }
        }
        if (changed) {
            markChanged();
        }
    }

    /**
     * Turns the unit ids read by loadJson into units, and points steps and condition entries at
     * the network's scenes. Runs once all units and scenes of the network are loaded.
     */
    public void resolveReferences() {
        JSONArray pending = pendingUnits;
        pendingUnits = null;
        if (pending != null && network != null) {
            synchronized (members) {
                members.clear();
                memberStates.clear();
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject object = pending.optJSONObject(i);
                    Unit unit = object != null ? network.findUnitById(object.optInt("unit")) : null;
                    // Units that no longer exist are dropped.
                    if (unit != null && !members.contains(unit)) {
                        members.add(unit);
                        memberStates.put(unit, ValueRef.parse(object.optString("state", null)));
                    }
                }
            }
        }
        for (SceneEntry entry : getTargetEntries()) {
            entry.bindNetwork(network);
        }
    }

    // ----- JSON -----

    /**
     * Reads what toJson writes. Member units are kept as ids until resolveReferences.
     */
    public void loadJson(JSONObject json) {
        if (json == null) {
            return;
        }
        Casa casa = getCasa();
        sceneId = json.optInt("id");
        groupId = json.optInt("groupID");
        position = json.optInt("position");
        revision = json.optInt("revision", 1);
        if (revision == 0) {
            revision = 1;
        }
        uuid = json.optString("uuid", null);
        name = json.optString("name", null);
        icon = json.optInt("icon");
        color = json.optInt("color", 0xffffff) & 0xffffff;
        hidden = json.optBoolean("hidden");
        circadianId = json.optInt("circadianID");
        daylight = json.optInt("daylight");
        repeat = json.optBoolean("repeat");
        staying = json.optBoolean("stayOn");
        pendingUnits = json.optJSONArray("units");
        ArrayList<SceneEntry> stepList = new ArrayList<>();
        SceneEntry.fromJsonArray(casa, stepList, json.optJSONArray("steps"), SceneType.SceneTypeAnimation, null);
        synchronized (steps) {
            steps.clear();
            steps.addAll(stepList);
        }
        ArrayList<SceneCondition> conditionList = new ArrayList<>();
        JSONArray array = json.optJSONArray("conditions");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    conditionList.add(SceneCondition.fromJson(casa, object));
                }
            }
        }
        synchronized (conditions) {
            conditions.clear();
            conditions.addAll(conditionList);
        }
    }

    /**
     * The stored form; includeRuntime adds the active state and level.
     */
    public JSONObject toJson(boolean includeRuntime) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", sceneId);
            json.put("type", getType().ordinal());
            json.put("uuid", uuid);
            json.put("name", name);
            json.put("icon", icon);
            json.put("color", color);
            json.put("hidden", hidden);
            json.put("revision", revision);
            json.put("groupID", groupId);
            json.put("position", position);
            json.put("circadianID", circadianId);
            json.put("daylight", daylight);
            json.put("repeat", repeat);
            json.put("stayOn", staying);
            JSONArray units = new JSONArray();
            synchronized (members) {
                for (Unit unit : members) {
                    JSONObject member = new JSONObject();
                    member.put("unit", unit.deviceId);
                    ValueRef state = memberStates.get(unit);
                    if (state != null) {
                        member.put("state", state.serialize());
                    }
                    units.put(member);
                }
            }
            // Members not resolved yet are written back as they were read.
            JSONArray pending = pendingUnits;
            if (pending != null) {
                for (int i = 0; i < pending.length(); i++) {
                    units.put(pending.opt(i));
                }
            }
            json.put("units", units);
            JSONArray stepArray = new JSONArray();
            for (SceneEntry step : getSteps()) {
                stepArray.put(step.toJson());
            }
            json.put("steps", stepArray);
            JSONArray conditionArray = new JSONArray();
            for (SceneCondition condition : getConditions()) {
                conditionArray.put(condition.toJson());
            }
            json.put("conditions", conditionArray);
            if (includeRuntime) {
                json.put("active", active);
                json.put("level", (double) level);
            }
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "Scene(id=" + sceneId + ", group=" + groupId + ", type=" + getType() + ", name=" + name
                + ", units=" + members.size() + ", rev=" + revision + ")";
    }
}
