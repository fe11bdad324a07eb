/*
 * Requests a password reset once a boolean check answers. On true it POSTs the email as JSON to
 * user/reset under the connector's base URL, passes the response on through SuccessForwarder and
 * maps HTTP errors to ResultCodes. On false it reports ResultNoConnection. Failures while building
 * or starting the request are logged and reported as ResultFailed.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;

import java.net.URL;

import org.json.JSONObject;

import app.util.ErrorLog;

public final class PasswordResetAction implements BooleanCallback {
  public final CloudConnector connector;
  public final String email;
  public final ResultCallback callback;

  public PasswordResetAction(CloudConnector connector, String email, ResultCallback callback) {
    this.connector = connector;
    this.email = email;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    String email = this.email;
    ResultCallback callback = this.callback;
    if (confirmed) {
      try {
        URL url = new URL(connector.baseUrl, "user/reset");
        CloudRequest request = new CloudRequest(url, connector);
        request.method = "POST";
        JSONObject object = new JSONObject();
        // The body carries only the email, with no domain token, unlike the login and remove-user
        // requests.
        object.put("email", email);
        request.setJsonBody(object);
        request.successListener = new SuccessForwarder(callback);
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("resetUserPassword got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
