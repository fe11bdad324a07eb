/*
 * Error listener that ignores the error text and forwards only the ResultCode mapped from the HTTP
 * status, with a null value, to an optional callback.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

public final class ErrorMappingCallback implements ErrorCallback {
  public final ResultCallback callback;

  public ErrorMappingCallback(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(int statusCode, String error) {
    if (callback != null) {
      callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
    }
  }
}
