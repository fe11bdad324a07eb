package veldenia.ambi.gateway.cloud;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Profile;

import org.json.JSONObject;

/**
 * Reply to CloudConnector.getUser (GET user/&lt;id&gt;): the profile as Profile.toJson writes it.
 * The profile takes it over; the signed-in profile is then installed again, which links its
 * invitations, saves and tells the listeners. The callback gets ResultOk with the profile; other
 * codes are passed on with null.
 */
public final class UserProfileCallback implements ResultCallback {
    public final CloudConnector connector;
    public final Profile profile;
    public final ResultCallback callback;

    public UserProfileCallback(CloudConnector connector, Profile profile, ResultCallback callback) {
        this.connector = connector;
        this.profile = profile;
        this.callback = callback;
    }

    @Override
    public void onResult(ResultCode code, Object value) {
        if (code != ResultCode.ResultOk || !(value instanceof JSONObject)) {
            if (callback != null) {
                callback.onResult(code == ResultCode.ResultOk ? ResultCode.ResultFailed : code, null);
            }
            return;
        }
        // The reply may leave out the session; the one in use is kept then.
        profile.loadJson((JSONObject) value);
        if (connector.domain.profile == profile) {
            connector.domain.setProfile(profile);
        } else {
            profile.load();
        }
        if (callback != null) {
            callback.onResult(ResultCode.ResultOk, profile);
        }
    }
}
