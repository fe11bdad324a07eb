/*
 * Runs when a yes/no confirmation arrives. Yes sends the caller's JSON message unchanged in one
 * POST, forwarding success as ResultOk and mapping errors through ErrorMappingCallback. No gives
 * ResultNoConnection. Any exception on the way is logged and reported as ResultFailed.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.util.ErrorLog;

import java.net.URL;

import org.json.JSONObject;

/**
 * On confirmation, POSTs the feedback message ({"variant", "email", "message", "diagnostics"}) to
 * "feedback", with the user's session when signed in. The reply is forwarded as is.
 */
public final class FeedbackRequest implements BooleanCallback {
  public final CloudConnector connector;
  public final JSONObject message;
  public final ResultCallback callback;

  public FeedbackRequest(CloudConnector connector, JSONObject message, ResultCallback callback) {
    this.connector = connector;
    this.message = message;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    ResultCallback callback = this.callback;
    if (confirmed) {
      try {
        URL url = new URL(connector.baseUrl, "feedback");
        CloudRequest request = new CloudRequest(url, connector);
        // When nobody is signed in the domain session is null, so no X-Session header goes out.
        request.setSession(connector.domain.session);
        request.method = "POST";
        // The body is the caller's object as given; no field is added or checked here.
        request.setJsonBody(message);
        request.successListener = new SuccessForwarder(callback);
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("sendFeedback got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      // A declined confirmation is reported as no connection, not as a failure.
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
