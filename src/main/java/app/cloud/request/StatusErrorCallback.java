/*
 * Error listener that turns the HTTP status into a ResultCode through
 * CloudConnector.resultFromStatusCode and passes it, with a null value, to an optional callback.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

public final class StatusErrorCallback implements ErrorCallback {
  public final ResultCallback callback;

  public StatusErrorCallback(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(int statusCode, String error) {
    ResultCallback callback = this.callback;
    if (callback != null) {
      callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
    }
  }
}
