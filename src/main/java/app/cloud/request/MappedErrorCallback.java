/*
 * Passes any request error on as the ResultCode that CloudConnector.resultFromStatusCode chooses
 * for its status, with a null value, to the callback if there is one.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

public final class MappedErrorCallback implements ErrorCallback {
  public final ResultCallback callback;

  public MappedErrorCallback(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onError(int statusCode, String error) {
    if (callback != null) {
      callback.onResult(CloudConnector.resultFromStatusCode(statusCode), null);
    }
  }
}
