/*
 * Success listener that saves the domain and reports ResultOk with the raw response, without
 * looking at the status or the body.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

public final class UpdateCallback implements ResponseCallback {
  public final CloudConnector connector;
  public final ResultCallback callback;

  public UpdateCallback(CloudConnector connector, ResultCallback callback) {
    this.connector = connector;
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    CloudConnector connector = this.connector;
    ResultCallback callback = this.callback;
    // The callback runs only after domain.save() returns.
    connector.domain.save();
    if (callback != null) {
      callback.onResult(ResultCode.ResultOk, result);
    }
  }
}
