/*
 * Success listener for removing a site: it finds the profile invitation linked to this Site
 * object, removes it and then reports ResultOk with the raw response.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.control.Invitation;
import app.control.Profile;
import app.control.Site;

public final class RemoveNetworkCallback implements ResponseCallback {
  public final CloudConnector connector;
  public final Site network;
  public final ResultCallback callback;

  public RemoveNetworkCallback(CloudConnector connector, Site network, ResultCallback callback) {
    this.connector = connector;
    this.network = network;
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    CloudConnector connector = this.connector;
    Site network = this.network;
    ResultCallback callback = this.callback;
    Profile profile = connector.domain.profile;
    Invitation target = null;
    for (Invitation invitation : profile.invitations) {
      // Compares by reference, so only an invitation linked to this exact Site instance matches,
      // and only the first match is removed.
      if (invitation.site == network) {
        target = invitation;
        break;
      }
    }
    // If no invitation matches, nothing is removed and ResultOk is still reported.
    if (target != null) {
      profile.removeInvitation(target);
    }
    if (callback != null) {
      callback.onResult(ResultCode.ResultOk, result);
    }
  }
}
