/*
 * Starts the email login once a boolean check answers. On true it POSTs the domain token, email,
 * password and a sanitized Bluetooth adapter name as JSON to network/session under the connector's
 * base URL. On false it reports ResultNoConnection. LoginSuccessCallback handles the response,
 * ErrorMappingCallback turns HTTP failures into ResultCodes, and errors while building the request
 * are logged and reported as ResultFailed.
 */
package app.cloud.request;

import android.bluetooth.BluetoothAdapter;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;

import java.net.URL;

import org.json.JSONObject;

import app.util.ErrorLog;

public final class EmailLoginAction implements BooleanCallback {
  public final CloudConnector connector;
  public final String email;
  public final String password;
  public final ResultCallback callback;

  public EmailLoginAction(CloudConnector connector, String email, String password, ResultCallback callback) {
    this.connector = connector;
    this.email = email;
    this.password = password;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    String email = this.email;
    String password = this.password;
    ResultCallback callback = this.callback;
    if (confirmed) {
      try {
        JSONObject object = new JSONObject();
        object.put("token", connector.domain.token);
        object.put("email", email);
        object.put("password", password);
        BluetoothAdapter adapter = connector.bluetoothAdapter;
        // Without a Bluetooth adapter, an empty string is passed to sanitizeDeviceName instead of
        // the adapter name.
        object.put("deviceName", connector.sanitizeDeviceName(adapter != null ? adapter.getName() : ""));
        // The relative path resolves against baseUrl, so a base ending in "/api/" gives
        // ".../api/network/session", while a base without a trailing slash has its last path
        // segment replaced.
        URL url = new URL(connector.baseUrl, "network/session");
        CloudRequest request = new CloudRequest(url, connector);
        request.method = "POST";
        request.setJsonBody(object);
        request.successListener = new LoginSuccessCallback(connector, password, callback);
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("email login failed with ", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
