package app.control;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One access right of a user: the uuid of the network or site it is for, its name and the role.
 * item is the network or site it grants, site is set for a site invitation; Profile.load links
 * both. user is the profile the right belongs to. Stored as {"uuid", "name", "role"}.
 */
public class Invitation {
    public final String uuid;
    public String name;
    public AccessRole role;
    public Profile user;
    public ItemIcon item;
    public Site site;

    public Invitation(String uuid, String name, AccessRole role) {
        this.uuid = uuid;
        this.name = name;
        this.role = role;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("uuid", uuid);
            object.put("name", name);
            object.put("role", role != null ? role.ordinal() : AccessRole.RoleDenied.ordinal());
        } catch (JSONException e) {
            Log2.error(this + " toJson " + e, e);
        }
        return object;
    }

    /**
     * A missing role reads as RoleDenied; null gives null.
     */
    public static Invitation fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        return new Invitation(object.optString("uuid", null), object.optString("name", null),
                AccessRole.fromOrdinal(object.optInt("role")));
    }

    @Override
    public String toString() {
        return "Invitation(" + uuid + ", " + name + ", " + role + ")";
    }
}
