/*
 * Error listener for network sync: it logs the network, status and error text through ErrorLog,
 * then reports the ResultCode mapped from the status, with no value, to the callback if there is
 * one.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.control.Network2;

import app.util.ErrorLog;

public final class SyncNetworkErrorCallback implements ErrorCallback {
  public final Network2 network;
  public final ResultCallback callback;

  public SyncNetworkErrorCallback(Network2 network, ResultCallback callback) {
    this.network = network;
    this.callback = callback;
  }

  @Override
  public final void onError(int statusCode, String error) {
    Network2 network = this.network;
    ResultCallback callback = this.callback;
    ErrorLog.appendAndLog(new StringBuilder()
            .append("syncNetwork failed, network=").append(network).append(", status=").append(statusCode)
        .append(", error="), error);
    // Without a callback, the failure only reaches the log.
    if (callback != null) {
      callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
    }
  }
}
