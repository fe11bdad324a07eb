/*
 * Writes network-wide settings into one JSON object. Revision is always written. Beacon is added
 * only when set. The control AccessRight is flattened into a nested object that holds one entry
 * per weekday. This class only produces the stored form and holds no parsing code.
 */
package app.control;

import app.util.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network-wide settings: the beacon, the manual-control settings and their revision, stored as
 * the network's "settings" ({"revision", "beacon", "control"}). Network2.loadFromJson reads the
 * same keys. Control options and the control permission are kept while the app runs.
 */
public class NetworkSettings {
    public final Network2 network;
    public int revision;
    public Beacon beacon;
    public AccessRight control;
    public Permission permission;

    public NetworkSettings(Network2 network) {
        this.network = network;
        // New settings start at revision 1; nothing in this class changes it afterwards.
        this.revision = 1;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("revision", revision);
            if (beacon != null) {
                json.put("beacon", beacon.toJson());
            }
            // Control is read into a local once, so the null check and all the reads below use the
            // same object even if the field is replaced meanwhile.
            AccessRight ac = control;
            if (ac != null) {
                JSONObject object = new JSONObject();
                object.put("useLastLevels", ac.useLastLevels);
                object.put("startupDuration", ac.startupDuration);
                object.put("tapDuration", ac.tapDuration);
                object.put("dimDuration", ac.dimDuration);
                // A null behaviour leaves the key out instead of writing a number for it.
                if (ac.behaviour != null) {
                    object.put("behaviour", ac.behaviour.ordinal());
                }
                object.put("enabled", ac.enabled);
                object.put("activateTimersAfterStartup", ac.activateTimersAfterStartup);
                object.put("fadeout", ac.fadeout);
                JSONArray weekdays = new JSONArray();
                // Network2 reads the weekdays back only when all seven are present.
                for (WeekdaySettings wds : ac.weekdays) {
                    JSONObject day = new JSONObject();
                    // A weekday entry without a day falls back to Sunday's weight, so every entry
                    // still carries a weekday value.
                    day.put("weekday", wds.weekday != null ? wds.weekday.weight : Weekday.TimeWeekdaySun.weight);
                    day.put("dayStart", wds.startHour);
                    day.put("dayEnd", wds.endHour);
                    day.put("dayTimeout", wds.dayTimeout);
                    day.put("nightTimeout", wds.nightTimeout);
                    weekdays.put(day);
                }
                object.put("weekdays", weekdays);
                json.put("control", object);
            }
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return "NetworkSettings(rev=" + revision + ", beacon=" + beacon + ", control=" + control + ")";
    }
}
