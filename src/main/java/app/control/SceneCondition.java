package app.control;

import veldenia.ambi.ui.Casa;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition of a conditional scene: from the time of its schedule on, its scenes are played
 * at their levels, faded in over fadeTime seconds. dropTarget is a placeholder entry that stands
 * for the end of the condition's list when entries are dragged between conditions. Stored as
 * {"schedule", "fadeTime", "entries"}.
 */
public class SceneCondition {
    public final Casa casa;
    public TimeSchedule schedule;
    public int fadeTime;
    public final List<SceneEntry> entries;
    public final SceneEntry dropTarget;

    public SceneCondition(Casa casa) {
        this.casa = casa;
        this.schedule = new TimeSchedule(casa);
        this.entries = new ArrayList<>();
        this.dropTarget = new SceneEntry(casa, null);
        this.dropTarget.type = SceneType.SceneTypeConditional;
        this.dropTarget.condition = this;
    }

    public List<SceneEntry> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }

    /**
     * Each entry becomes a conditional entry of this condition.
     */
    public void setEntries(List<SceneEntry> list) {
        synchronized (entries) {
            entries.clear();
            if (list != null) {
                for (SceneEntry entry : list) {
                    entry.type = SceneType.SceneTypeConditional;
                    entry.condition = this;
                    entries.add(entry);
                }
            }
        }
    }

    public SceneCondition copy() {
        SceneCondition copy = new SceneCondition(casa);
        copy.schedule = schedule != null ? schedule.copy() : new TimeSchedule(casa);
        copy.fadeTime = fadeTime;
        ArrayList<SceneEntry> list = new ArrayList<>();
        for (SceneEntry entry : getEntries()) {
            list.add(entry.copy());
        }
        copy.setEntries(list);
        return copy;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (schedule != null) {
                json.put("schedule", schedule.toJson());
            }
            json.put("fadeTime", fadeTime);
            JSONArray array = new JSONArray();
            for (SceneEntry entry : getEntries()) {
                array.put(entry.toJson());
            }
            json.put("entries", array);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * A missing schedule keeps the new one: weekdays with no day set, at 0:00.
     */
    public static SceneCondition fromJson(Casa casa, JSONObject json) {
        SceneCondition condition = new SceneCondition(casa);
        TimeSchedule schedule = TimeSchedule.fromJson(casa, json.optJSONObject("schedule"));
        if (schedule != null) {
            condition.schedule = schedule;
        }
        condition.fadeTime = json.optInt("fadeTime");
        ArrayList<SceneEntry> list = new ArrayList<>();
        SceneEntry.fromJsonArray(casa, list, json.optJSONArray("entries"), SceneType.SceneTypeConditional, condition);
        condition.setEntries(list);
        return condition;
    }

    @Override
    public String toString() {
        return "SceneCondition(" + schedule + ", fade=" + fadeTime + ", entries=" + entries.size() + ")";
    }
}
