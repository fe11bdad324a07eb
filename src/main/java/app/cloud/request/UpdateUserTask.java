/*
 * Runs when a yes/no confirmation arrives. Yes PUTs the profile's account fields to the user's own
 * resource, sending the reply to UpdateCallback and failures to MappedErrorCallback. No gives
 * ResultNoConnection. An exception while building or starting the request is logged and reported
 * as ResultFailed.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.Profile;
import app.util.ErrorLog;
import app.util.UiUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 * On confirmation, saves the account fields: PUT user/&lt;userId&gt; with the user's session and
 * {"email", "firstName", "lastName", "company", "mobile"}, plus "password" when one was entered.
 * On success UpdateCallback saves the domain.
 */
public final class UpdateUserTask implements BooleanCallback {
  public final CloudConnector connector;
  public final Profile user;
  public final ResultCallback callback;

  public UpdateUserTask(CloudConnector connector, Profile user, ResultCallback callback) {
    this.connector = connector;
    this.user = user;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Profile user = this.user;
    ResultCallback callback = this.callback;
    if (confirmed) {
      try {
        URL url = new URL(connector.baseUrl, "user/" + user.userId);
        CloudRequest request = new CloudRequest(url, connector);
        // The session comes from the edited profile's own sessionToken, not from
        // connector.domain.session. A null token sends no X-Session header.
        request.setSession(user.sessionToken);
        request.method = "PUT";
        JSONObject object = new JSONObject();
        // Fields that are null are left out, because JSONObject.put with a null value drops the
        // key.
        object.put("email", user.email);
        object.put("firstName", user.firstName);
        object.put("lastName", user.lastName);
        object.put("company", user.company);
        object.put("mobile", user.mobile);
        // An empty password field keeps the current password.
        if (UiUtils.hasText(user.password)) {
          object.put("password", user.password);
        }
        request.setJsonBody(object);
        // UpdateCallback gets the connector so it can reach and save the domain once the server
        // accepts the change.
        request.successListener = new UpdateCallback(connector, callback);
        request.errorListener = new MappedErrorCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("updateUser got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      // A declined confirmation gives ResultNoConnection and leaves the profile unchanged on the
      // server.
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
