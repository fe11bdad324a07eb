/*
 * Runs when a yes/no confirmation arrives. Yes copies the profile's account fields and the
 * domain's token into one JSON body, POSTs it and sends the reply to UserSessionCallback and
 * failures to ErrorMappingCallback. No gives ResultNoConnection. An exception while the request is
 * built or started is logged and reported as ResultFailed.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.Profile;
import app.util.ErrorLog;

import java.net.URL;

import org.json.JSONObject;

/**
 * On confirmation, creates an account: POST "user" with {"email", "password", "firstName",
 * "lastName", "company", "mobile", "token"}. UserSessionCallback copies the reply's "user" and
 * "session" into the profile and signs it in.
 */
public final class CreateUserTask implements BooleanCallback {
  public final CloudConnector connector;
  public final Profile user;
  public final ResultCallback callback;

  public CreateUserTask(CloudConnector connector, Profile user, ResultCallback callback) {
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
        URL url = new URL(connector.baseUrl, "user");
        // No session is set here, so sessionToken stays null and execute sends no X-Session
        // header.
        CloudRequest request = new CloudRequest(url, connector);
        request.method = "POST";
        JSONObject object = new JSONObject();
        // Profile fields that are null are left out of the body, because JSONObject.put with a
        // null value drops the key.
        object.put("email", user.email);
        object.put("password", user.password);
        object.put("firstName", user.firstName);
        object.put("lastName", user.lastName);
        object.put("company", user.company);
        object.put("mobile", user.mobile);
        // A null domain token is likewise left out.
        object.put("token", connector.domain.token);
        request.setJsonBody(object);
        // The same Profile instance is handed on, so the reply fills in the object the caller
        // already holds.
        request.successListener = new UserSessionCallback(connector, user, callback);
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("createUser got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
