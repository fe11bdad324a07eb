/*
 * Starts a user login once a boolean check answers. On true it POSTs the password, email and
 * domain token as JSON to user/login under the base URL, with LoginSuccessCallback for the
 * response and LoginErrorCallback for failures. On false it reports ResultNoConnection. Exceptions
 * while building or starting the request are logged and become ResultFailed.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;

import java.net.URL;

import org.json.JSONObject;

import app.util.ErrorLog;

public final class LoginAction implements BooleanCallback {
  public final CloudConnector connector;
  public final String password;
  public final String email;
  public final ResultCallback callback;

  /**
   * The constructor takes the password before the email, the reverse of EmailLoginAction.
   */
  public LoginAction(CloudConnector connector, String password, String email, ResultCallback callback) {
    this.connector = connector;
    this.password = password;
    this.email = email;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    String password = this.password;
    String email = this.email;
    ResultCallback callback = this.callback;
    if (confirmed) {
      try {
        URL url = new URL(connector.baseUrl, "user/login");
        CloudRequest request = new CloudRequest(url, connector);
        request.method = "POST";
        JSONObject object = new JSONObject();
        object.put("password", password);
        object.put("email", email);
        object.put("token", connector.domain.token);
        request.setJsonBody(object);
        request.successListener = new LoginSuccessCallback(connector, password, callback);
        // Unlike the email login, every HTTP error here becomes ResultFailed whatever its status.
        request.errorListener = new LoginErrorCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("loginUser got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
