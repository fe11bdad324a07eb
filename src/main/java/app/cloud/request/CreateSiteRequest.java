/*
 * Runs when a yes/no confirmation arrives. Yes builds one CloudRequest that POSTs the site's JSON,
 * hands the reply to NetworkCreatedCallback and failures to CreateSiteErrorCallback, both
 * reporting through the same ResultCallback. No reports ResultNoConnection at once.
 */
package app.cloud.request;

import veldenia.ambi.gateway.cloud.CloudConnector;

import app.bluetooth.device.BooleanCallback;
import app.control.Site;
import app.util.ErrorLog;

import java.net.URL;

/**
 * On confirmation, POSTs the new site (Site.toJson) to "site" with the user's session.
 * NetworkCreatedCallback stores the uuid of the reply on the site and adds the admin invitation.
 */
public final class CreateSiteRequest implements BooleanCallback {
  public final CloudConnector connector;
  public final ResultCallback callback;
  public final Site site;

  public CreateSiteRequest(CloudConnector connector, ResultCallback callback, Site site) {
    this.connector = connector;
    this.callback = callback;
    this.site = site;
  }

  @Override
  public final void onResult(boolean confirmed) {
    CloudConnector connector = this.connector;
    ResultCallback callback = this.callback;
    Site site = this.site;
    if (confirmed) {
      try {
        // The path is resolved against baseUrl by java.net.URL rules, so a base ending in a slash
        // gets "site" appended.
        URL url = new URL(connector.baseUrl, "site");
        CloudRequest request = new CloudRequest(url, connector);
        // A null domain session leaves sessionToken null, and execute then sends no X-Session
        // header.
        request.setSession(connector.domain.session);
        request.method = "POST";
        request.setJsonBody(site.toJson());
        request.successListener = new NetworkCreatedCallback(connector, site, callback);
        request.errorListener = new CreateSiteErrorCallback(callback);
        request.start();
      } catch (Exception exception) {
        ErrorLog.logError("createSite got:", exception, exception);
        if (callback != null) {
          // A null callback means failures are only logged.
          callback.onResult(ResultCode.ResultFailed, null);
        }
      }
    } else if (callback != null) {
      callback.onResult(ResultCode.ResultNoConnection, null);
    }
  }
}
