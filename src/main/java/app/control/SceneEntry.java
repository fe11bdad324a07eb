package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry that points at a scene: an event target (scene and level), an animation step (scene,
 * level and time in seconds; a step without a scene is a wait) or an entry of a scene condition
 * (scene and level). Scene.getItems also hands out entries that carry a unit of the scene.
 * Stored as {"scene", "group", "level", "time"}; the scene is found again by bindNetwork, through
 * the group id for a site scene.
 */
public class SceneEntry implements BitmapSource {
    public final Casa casa;
    public Scene scene;
    public Unit unit;
    public SceneType type;
    public SceneCondition condition;
    public float level;
    public int time;
    /**
     * Scene and group ids read from JSON, kept until bindNetwork finds the scene.
     */
    public int sceneId;
    public int groupId;

    /**
     * Starts as a regular entry at full level.
     */
    public SceneEntry(Casa casa, Scene scene) {
        this.casa = casa;
        this.scene = scene;
        this.type = SceneType.SceneTypeRegular;
        this.level = 1.0f;
    }

    public SceneEntry copy() {
        SceneEntry copy = new SceneEntry(casa, scene);
        copy.unit = unit;
        copy.type = type;
        copy.condition = condition;
        copy.level = level;
        copy.time = time;
        copy.sceneId = sceneId;
        copy.groupId = groupId;
        return copy;
    }

    /**
     * Points the entry at the matching scene of network: the scene with the same group id for a
     * site scene, otherwise the scene with the same id. Without a match the entry is unchanged.
     */
    public void bindNetwork(Network2 network) {
        if (network == null) {
            return;
        }
        int id = scene != null ? scene.sceneId : sceneId;
        int group = scene != null ? scene.groupId : groupId;
        Scene found = group > 0 ? network.findGroupById(group) : network.findSceneById(id);
        if (found != null) {
            scene = found;
            sceneId = found.sceneId;
            groupId = found.groupId;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("scene", scene != null ? scene.sceneId : sceneId);
            json.put("group", scene != null ? scene.groupId : groupId);
            json.put("level", (double) level);
            json.put("time", time);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * Appends the entries of array to out, each with the given type (regular when null) and
     * condition. Scenes are left for bindNetwork.
     */
    public static void fromJsonArray(Casa casa, List<SceneEntry> out, JSONArray array, SceneType type, SceneCondition condition) {
        if (array == null || out == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            SceneEntry entry = new SceneEntry(casa, null);
            entry.sceneId = object.optInt("scene");
            entry.groupId = object.optInt("group");
            entry.level = (float) object.optDouble("level", 1.0);
            entry.time = object.optInt("time");
            if (type != null) {
                entry.type = type;
            }
            entry.condition = condition;
            out.add(entry);
        }
    }

    // ----- BitmapSource -----

    /**
     * The scene's name, the unit's name, or "wait" for a step without a scene.
     */
    @Override
    public String name() {
        if (scene != null) {
            return scene.name;
        }
        if (unit != null) {
            return unit.name();
        }
        return UiUtils.getString(casa, R.string.time_waitFor);
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getIconPath() {
        return scene != null ? scene.getIconPath() : null;
    }

    @Override
    public int getCount() {
        return scene != null ? scene.getCount() : 0;
    }

    @Override
    public Bitmap getBitmap() {
        if (scene != null) {
            return scene.getBitmap();
        }
        if (unit != null) {
            return unit.getBitmap();
        }
        return BitmapFactory.decodeResource(casa.getResources(), R.drawable.icon_timer);
    }

    @Override
    public String toString() {
        return "SceneEntry(scene=" + (scene != null ? scene.sceneId : sceneId) + ", level=" + level + ", time=" + time
                + ", type=" + type + ")";
    }
}
