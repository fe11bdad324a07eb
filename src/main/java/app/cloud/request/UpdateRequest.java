package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.AccessRole;
import app.control.Invitation;
import app.control.Network2;
import app.util.ErrorLog;

import java.net.URL;

import org.json.JSONObject;

/**
 * On confirmation, changes a user's role: PUT &lt;base&gt;/acl with {"email", "role" (AccessRole
 * ordinal)}. The base is network/&lt;networkId&gt; with the network's session when a network is
 * given, else site/&lt;id&gt; with the user's session, the id being the invitation's site id or
 * uuid. On success the invitation takes the role and is handed to the callback.
 */
public final class UpdateRequest implements BooleanCallback {
  public final CloudConnector connector;
  public final Network2 network;
  public final Invitation invitation;
  public final AccessRole role;
  public final String email;
  public final ResultCallback callback;

  public UpdateRequest(CloudConnector connector, Network2 network, Invitation invitation, AccessRole role,
      String email, ResultCallback callback) {
    this.connector = connector;
    this.network = network;
    this.invitation = invitation;
    this.role = role;
    this.email = email;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Network2 network = this.network;
    Invitation invitation = this.invitation;
    AccessRole role = this.role;
    ResultCallback callback = this.callback;
    // A declined confirmation sends no request and is reported as ResultNoConnection.
    if (confirmed) {
      try {
        String base = network != null ? "network/" + network.networkId
            : "site/" + (invitation.site != null ? invitation.site.siteId : invitation.uuid);
        URL url = new URL(connector.baseUrl, base + "/acl");
        CloudRequest request = new CloudRequest(url, connector);
        request.setSession(network != null ? network.session : connector.domain.session);
        request.method = "PUT";
        JSONObject object = new JSONObject();
        object.put("email", email);
        object.put("role", role.ordinal());
        request.setJsonBody(object);
        request.successListener = (status, result) -> {
          invitation.role = role;
          if (callback != null) {
            callback.onResult(ResultCode.ResultOk, invitation);
          }
        };
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("updateRole got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
