/*
 * Deletes a user account once a boolean check answers. On true it sends DELETE to user/<userId>
 * under the base URL with the user's session token, and with the password and domain token as a
 * JSON body. On false it reports ResultNoConnection. Success is passed on through SuccessForwarder
 * and HTTP errors are mapped to ResultCodes; failures while building or starting the request are
 * logged and reported as ResultFailed.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;

import app.control.Profile;

import java.net.URL;

import org.json.JSONObject;

import app.util.ErrorLog;

public final class RemoveUserAction implements BooleanCallback {
  public final CloudConnector connector;
  public final Profile user;
  public final String password;
  public final ResultCallback callback;

  public RemoveUserAction(CloudConnector connector, Profile user, String password, ResultCallback callback) {
    this.connector = connector;
    this.user = user;
    this.password = password;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Profile user = this.user;
    String password = this.password;
    ResultCallback callback = this.callback;
    if (confirmed) {
      try {
        // For example, userId "42" gives the path user/42, while a null userId is concatenated as
        // "user/null".
        URL url = new URL(connector.baseUrl, "user/" + user.userId);
        CloudRequest request = new CloudRequest(url, connector);
        // Uses the session token stored on the profile being removed.
        request.sessionToken = user.sessionToken;
        request.method = "DELETE";
        JSONObject object = new JSONObject();
        object.put("password", password);
        object.put("token", connector.domain.token);
        request.setJsonBody(object);
        request.successListener = new SuccessForwarder(callback);
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("removeUser got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
