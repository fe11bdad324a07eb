/*
 * Success listener for creating a site. It stores the server's "uuid" as the Site's id, saves an
 * admin Invitation for it in the profile, adds the Site to the domain's site list and saves the
 * domain. It then reports ResultOk with the Site. A result that is not a JSONObject reports
 * ResultFailed and changes nothing.
 */
package app.cloud.request;

import app.control.AccessRole;
import app.control.Invitation;
import app.control.Site;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.model.Domain;

import org.json.JSONObject;

public final class NetworkCreatedCallback implements ResponseCallback {
  public final CloudConnector connector;
  public final Site network;
  public final ResultCallback callback;

  public NetworkCreatedCallback(CloudConnector connector, Site network, ResultCallback callback) {
    this.connector = connector;
    this.network = network;
    this.callback = callback;
  }

  @Override
  public final void onResult(int status, Object result) {
    CloudConnector connector = this.connector;
    Site network = this.network;
    ResultCallback callback = this.callback;
    if (result instanceof JSONObject) {
      JSONObject object = (JSONObject) result;
      // Without a "uuid" key, siteId becomes null and the invitation is still created with that
      // null id.
      network.siteId = object.optString("uuid", null);
      Domain domain = connector.domain;
      Invitation invitation = new Invitation(network.siteId, network.name, AccessRole.RoleAdmin);
      // Links the invitation to this same Site object; RemoveNetworkCallback finds invitations by
      // this reference.
      invitation.site = network;
      domain.profile.saveInvitation(invitation);
      domain.siteList.add(network);
      domain.save();
      if (callback != null) {
        callback.onResult(ResultCode.ResultOk, network);
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultFailed, null);
    }
  }
}
