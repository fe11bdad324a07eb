/*
 * Runs when a yes/no confirmation arrives. Yes builds one DELETE for the signed-in user's entry in
 * a network's access list. Its success lambda then changes local state, dropping the invitation
 * from the profile. No gives ResultNoConnection. A missing profile or invitation gives
 * ResultFailed before any request is made.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.Invitation;
import app.control.Network2;
import app.control.Profile;
import app.util.ErrorLog;

import java.net.URL;

/**
 * On confirmation, takes the signed-in user off a network: DELETE
 * network/&lt;networkId&gt;/acl/&lt;userId&gt; with the user's session. The network id is the one of
 * the invitation's network, else the invitation's uuid. On success the invitation leaves the
 * profile and the callback gets ResultOk.
 */
public final class SiteCommand implements BooleanCallback {
  public final CloudConnector connector;
  public final Invitation invitation;
  public final ResultCallback callback;

  public SiteCommand(CloudConnector connector, Invitation invitation, ResultCallback callback) {
    this.connector = connector;
    this.invitation = invitation;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Invitation invitation = this.invitation;
    ResultCallback callback = this.callback;
    // The profile is read when the confirmation arrives, not when the command was built.
    Profile profile = connector.domain.profile;
    if (!confirmed) {
      if (callback != null) {
        callback.onResult(ResultCode.ResultNoConnection, null);
      }
      return;
    }
    // Both are needed: the invitation for the network id and the profile's userId for the path.
    if (profile == null || invitation == null) {
      if (callback != null) {
        callback.onResult(ResultCode.ResultFailed, null);
      }
      return;
    }
    try {
      Network2 network = invitation.item instanceof Network2 ? (Network2) invitation.item : null;
      // Example: an item that is a Network2 with id "n1" gives network/n1/acl/<userId>. An item of
      // another type, or a network with a null id, falls back to invitation.uuid.
      String networkId = network != null && network.networkId != null ? network.networkId : invitation.uuid;
      URL url = new URL(connector.baseUrl, "network/" + networkId + "/acl/" + profile.userId);
      CloudRequest request = new CloudRequest(url, connector);
      // The user's own session is used here, not network.session.
      request.setSession(connector.domain.session);
      request.method = "DELETE";
      request.successListener = (status, result) -> {
        // The invitation leaves the profile captured above, and only on success; on error it stays
        // listed.
        profile.removeInvitation(invitation);
        if (callback != null) {
          callback.onResult(ResultCode.ResultOk, result);
        }
      };
      request.errorListener = new ErrorMappingCallback(callback);
      request.start();
    } catch (Exception exception) {
      ErrorLog.logError("removeNetworkAccess got:", exception, exception);
      if (callback != null) {
        callback.onResult(ResultCode.ResultFailed, null);
      }
    }
  }
}
