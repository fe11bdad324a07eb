/*
 * Turns a yes or no answer into a cloud update of one site. A yes builds and starts a request
 * whose success and error listeners report to the callback. Any exception while building or
 * starting it is logged and becomes ResultFailed. A null callback hears nothing.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.Site;
import app.util.ErrorLog;

import java.net.URL;

/**
 * On confirmation, PUTs the site (Site.toJson) to site/&lt;siteId&gt; with the user's session. On
 * success UpdateCallback saves the domain.
 */
public final class UpdateSiteRequest implements BooleanCallback {
  public final CloudConnector connector;
  public final Site site;
  public final ResultCallback callback;

  public UpdateSiteRequest(CloudConnector connector, Site site, ResultCallback callback) {
    this.connector = connector;
    this.site = site;
    this.callback = callback;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    Site site = this.site;
    ResultCallback callback = this.callback;
    // A declined confirmation sends no request and is reported as ResultNoConnection.
    if (confirmed) {
      try {
        // The relative path is resolved against baseUrl by java.net.URL rules, so it lands under
        // baseUrl's last folder only when that path ends in a slash.
        URL url = new URL(connector.baseUrl, "site/" + site.siteId);
        CloudRequest request = new CloudRequest(url, connector);
        request.setSession(connector.domain.session);
        request.method = "PUT";
        request.setJsonBody(site.toJson());
        request.successListener = new UpdateCallback(connector, callback);
        request.errorListener = new MappedErrorCallback(callback);
        request.start();
      } catch (Exception exception) {
        // A malformed URL or an exception from toJson, setJsonBody or start ends up here.
        ErrorLog.logError("updateSite got:", exception, exception);
        if (callback != null) {
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
