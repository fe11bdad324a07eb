/*
 * Error listener for site creation that writes a debug log line and, when a callback is set,
 * reports the ResultCode mapped from the HTTP status with a null value.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.util.Log2;

public final class CreateSiteErrorCallback implements ErrorCallback {
  public final ResultCallback callback;

  public CreateSiteErrorCallback(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(int statusCode, String error) {
    ResultCallback callback = this.callback;
    Log2.debug("createSite failed: status=" + statusCode + " error=" + error);
    if (callback != null) {
      callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
    }
  }
}
