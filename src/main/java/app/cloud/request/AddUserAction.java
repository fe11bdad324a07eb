package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.AccessRole;
import app.control.Network2;
import app.control.Site;
import app.util.ErrorLog;

import java.net.URL;

import org.json.JSONObject;

/**
 * On confirmation, gives a user, by e-mail, access to a site or network: POST &lt;base&gt;/acl
 * with {"email", "role"} and the RoleUser role. The base is site/&lt;siteId&gt; with the user's
 * session when a site is given, else network/&lt;networkId&gt; with the network's session. The
 * outcome is forwarded as is.
 */
public final class AddUserAction implements BooleanCallback {
  public final CloudConnector connector;
  public final Site site;
  public final Network2 network;
  public final String email;
  public final ResultCallback callback;

  public AddUserAction(CloudConnector connector, Site site, Network2 network, String email, ResultCallback callback) {
    this.connector = connector;
    this.site = site;
    this.network = network;
    this.email = email;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Site site = this.site;
    Network2 network = this.network;
    ResultCallback callback = this.callback;
    // A declined confirmation sends no request and is reported as ResultNoConnection.
    if (confirmed) {
      try {
        String base = site != null ? "site/" + site.siteId : "network/" + network.networkId;
        URL url = new URL(connector.baseUrl, base + "/acl");
        CloudRequest request = new CloudRequest(url, connector);
        request.setSession(site != null ? connector.domain.session : network.session);
        request.method = "POST";
        JSONObject object = new JSONObject();
        object.put("email", email);
        object.put("role", AccessRole.RoleUser.ordinal());
        request.setJsonBody(object);
        request.successListener = new SuccessForwarder(callback);
        request.errorListener = new ErrorMappingCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("addUser got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
