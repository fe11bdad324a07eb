/*
 * Success listener that stores the given Invitation in the domain profile and then reports
 * ResultOk with the raw response.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.control.Invitation;

public final class NetworkSaveCallback implements ResponseCallback {
  public final CloudConnector connector;
  public final Invitation network;
  public final ResultCallback callback;

  public NetworkSaveCallback(CloudConnector connector, Invitation network, ResultCallback callback) {
    this.connector = connector;
    this.network = network;
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    CloudConnector connector = this.connector;
    Invitation network = this.network;
    ResultCallback callback = this.callback;
    // Runs for any success status and any body; the response content is not checked before saving.
    connector.domain.profile.saveInvitation(network);
    if (callback != null) {
      callback.onResult(ResultCode.ResultOk, result);
    }
  }
}
