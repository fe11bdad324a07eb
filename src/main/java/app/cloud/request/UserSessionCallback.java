/*
 * Success listener for session responses. It copies the "user" and "session" strings from a
 * JSONObject onto the Profile, sets that Profile on the domain and reports ResultOk with it. A
 * result that is not a JSONObject reports ResultFailed and leaves the profile unchanged.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.control.Profile;

import org.json.JSONObject;

public final class UserSessionCallback implements ResponseCallback {
  public final CloudConnector connector;
  public final Profile user;
  public final ResultCallback callback;

  public UserSessionCallback(CloudConnector connector, Profile user, ResultCallback callback) {
    this.connector = connector;
    this.user = user;
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    CloudConnector connector = this.connector;
    Profile user = this.user;
    ResultCallback callback = this.callback;
    if (result instanceof JSONObject) {
      JSONObject object = (JSONObject) result;
      // A missing key gives null, so the existing value is kept; for example, a body with only
      // "session" updates just the token.
      String userId = object.optString("user", null);
      String sessionToken = object.optString("session", null);
      if (userId != null) {
        user.userId = userId;
      }
      if (sessionToken != null) {
        user.sessionToken = sessionToken;
      }
      // setProfile runs even when neither key was present.
      connector.domain.setProfile(user);
      if (callback != null) {
        callback.onResult(ResultCode.ResultOk, user);
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultFailed, null);
    }
  }
}
