/*
 * Runs on the caller's confirmation: a yes builds and starts one cloud call, a no or any exception
 * while building it is reported straight to the caller's callback. Replies reach the callback
 * through SuccessForwarder or ErrorMappingCallback.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.util.ErrorLog;

import java.net.URL;

/**
 * On confirmation, takes the network out of its site: DELETE
 * site/&lt;siteId&gt;/network/&lt;networkId&gt; with the user's session. The reply is forwarded as
 * is.
 */
public final class NetworkLinkRequest implements BooleanCallback {
  public final CloudConnector connector;
  public final Network2 network;
  /**
   * May be null; each direct report in onResult checks it first.
   */
  public final ResultCallback callback;

  public NetworkLinkRequest(CloudConnector connector, Network2 network, ResultCallback callback) {
    this.connector = connector;
    this.network = network;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Network2 network = this.network;
    ResultCallback callback = this.callback;
    // A declined confirmation sends no request and is reported as ResultNoConnection.
    if (confirmed) {
      try {
        // A network whose site is null throws here, so the catch below reports ResultFailed and
        // nothing is sent.
        URL url = new URL(connector.baseUrl, "site/" + network.site.siteId + "/network/" + network.networkId);
        CloudRequest request = new CloudRequest(url, connector);
        request.setSession(connector.domain.session);
        request.method = "DELETE";
        request.successListener = new SuccessForwarder(callback);
        request.errorListener = new ErrorMappingCallback(callback);
        // Returns at once; the listeners run later on the model thread, after onResult has
        // returned.
        request.start();
      } catch (Exception exception) {
        // Covers errors such as a malformed URL.
        ErrorLog.logError("unlinkNetwork got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
