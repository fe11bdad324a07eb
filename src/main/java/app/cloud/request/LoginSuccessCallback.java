package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;

import app.control.Profile;
import app.util.Log2;

import org.json.JSONObject;

/**
 * Reply to a login with e-mail and password (user/login, network/session). The reply is the
 * user's profile as Profile.toJson writes it: "user", "session", "email", the names and the
 * "invitations". It becomes the domain's signed-in profile, which keeps the password in memory
 * and its e-mail as the last one used. A reply without a session fails with ResultFailed.
 */
public final class LoginSuccessCallback implements ResponseCallback {
  public final CloudConnector connector;
  public final String password;
  public final ResultCallback callback;

  public LoginSuccessCallback(CloudConnector connector, String password, ResultCallback callback) {
    this.connector = connector;
    this.password = password;
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    CloudConnector connector = this.connector;
    ResultCallback callback = this.callback;
    JSONObject reply = result instanceof JSONObject ? (JSONObject) result : null;
    String session = reply != null ? reply.optString("session", null) : null;
    if (session == null || session.isEmpty()) {
      Log2.log("login: no session in reply");
      if (callback != null) {
        callback.onResult(ResultCode.ResultFailed, null);
      }
      return;
    }
    Domain domain = connector.domain;
    Profile profile = new Profile(domain);
    profile.loadJson(reply);
    profile.password = password;
    domain.email = profile.email;
    // Saves the settings and tells the listeners.
    domain.setProfile(profile);
    Log2.log("login OK: " + profile);
    if (callback != null) {
      callback.onResult(ResultCode.ResultOk, profile);
    }
  }
}
