package app.control;

import app.util.Log2;

import veldenia.ambi.model.Domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in cloud user: account fields, the cloud session and the invitations (the user's
 * access to networks and sites). The domain keeps it under "profile" in its settings as
 * {"user", "session", "email", "name", "firstName", "lastName", "company", "mobile",
 * "invitations": [{"uuid", "name", "role"}]}; the password is never stored.
 */
public class Profile {
    /**
     * The brands the app is built for. Domain.hasFeature and Branding.hasFeature test the app's
     * brand against them.
     */
    public enum Vendor {
        Centrsvet,
        Coelux,
        DesignOffices,
        Duravit,
        Easilite,
        Flos,
        Hafele,
        Ligman,
        LuceLight,
        Occhio,
        OktaLite,
        Osram,
        PRACHT,
        RIDI,
        Reggiani,
        Schreder,
        Siteco,
        SkyLux,
        Sylvania,
        SylvaniaDark,
        Tobias,
        Tridonic,
        Zumtobel
    }

    public final Domain domain;
    public String userId;
    public String sessionToken;
    public String email;
    public String password;
    public String name;
    public String firstName;
    public String lastName;
    public String company;
    public String mobile;
    public final List<Invitation> invitations = new ArrayList<>();
    /**
     * The invitations that are not for a site, rebuilt by load.
     */
    public final List<Invitation> networkInvitations = new ArrayList<>();

    public Profile(Domain domain) {
        this.domain = domain;
    }

    /**
     * The invitations for sites, as load linked them.
     */
    public List<Invitation> getSiteInvitations() {
        ArrayList<Invitation> list = new ArrayList<>();
        synchronized (invitations) {
            for (Invitation invitation : invitations) {
                if (invitation.site != null) {
                    list.add(invitation);
                }
            }
        }
        return list;
    }

    /**
     * Links every invitation to the domain's network or site with its uuid (a site invitation
     * keeps the site it already has) and rebuilds networkInvitations. An invitation whose network
     * is not known here yet stays a network invitation without an item.
     */
    public void load() {
        List<Network2> networks = domain != null ? domain.getNetworks() : new ArrayList<>();
        List<Site> sites = domain != null ? domain.getSites() : new ArrayList<>();
        synchronized (invitations) {
            networkInvitations.clear();
            for (Invitation invitation : invitations) {
                if (invitation.site == null && invitation.uuid != null) {
                    for (Site site : sites) {
                        if (invitation.uuid.equals(site.siteId)) {
                            invitation.site = site;
                            break;
                        }
                    }
                }
                if (invitation.site != null) {
                    invitation.item = invitation.site;
                    continue;
                }
                invitation.item = null;
                if (invitation.uuid != null) {
                    for (Network2 network : networks) {
                        if (invitation.uuid.equals(network.uuid) || invitation.uuid.equals(network.networkId)) {
                            invitation.item = network;
                            break;
                        }
                    }
                }
                networkInvitations.add(invitation);
            }
        }
    }

    /**
     * Replaces the invitation with the same uuid, or adds it, then relinks and saves the domain.
     */
    public void saveInvitation(Invitation invitation) {
        if (invitation == null) {
            return;
        }
        synchronized (invitations) {
            int index = -1;
            for (int i = 0; i < invitations.size(); i++) {
                Invitation other = invitations.get(i);
                if (other == invitation || invitation.uuid != null && invitation.uuid.equals(other.uuid)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                invitations.set(index, invitation);
            } else {
                invitations.add(invitation);
            }
        }
        load();
        if (domain != null) {
            domain.save();
        }
    }

    public void removeInvitation(Invitation invitation) {
        boolean removed;
        synchronized (invitations) {
            removed = invitations.remove(invitation);
        }
        if (removed) {
            // A site the user has no invitation for leaves the domain's sites.
            if (invitation.site != null && domain != null) {
                synchronized (domain.siteList) {
                    domain.siteList.remove(invitation.site);
                }
            }
            load();
            if (domain != null) {
                domain.save();
            }
        }
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("user", userId);
            object.put("session", sessionToken);
            object.put("email", email);
            object.put("name", name);
            object.put("firstName", firstName);
            object.put("lastName", lastName);
            object.put("company", company);
            object.put("mobile", mobile);
            JSONArray array = new JSONArray();
            synchronized (invitations) {
                for (Invitation invitation : invitations) {
                    array.put(invitation.toJson());
                }
            }
            object.put("invitations", array);
        } catch (JSONException e) {
            Log2.error(this + " toJson " + e, e);
        }
        return object;
    }

    /**
     * Reads the keys toJson writes. Missing keys keep the current values; an "invitations" array
     * replaces the invitations. Call load afterwards to link them.
     */
    public void loadJson(JSONObject object) {
        if (object == null) {
            return;
        }
        userId = object.optString("user", userId);
        sessionToken = object.optString("session", sessionToken);
        email = object.optString("email", email);
        name = object.optString("name", name);
        firstName = object.optString("firstName", firstName);
        lastName = object.optString("lastName", lastName);
        company = object.optString("company", company);
        mobile = object.optString("mobile", mobile);
        JSONArray array = object.optJSONArray("invitations");
        if (array != null) {
            synchronized (invitations) {
                invitations.clear();
                for (int i = 0; i < array.length(); i++) {
                    Invitation invitation = Invitation.fromJson(array.optJSONObject(i));
                    if (invitation != null) {
                        invitation.user = this;
                        invitations.add(invitation);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Profile(" + userId + ", " + email + ")";
    }
}
