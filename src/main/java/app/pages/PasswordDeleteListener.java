/*
 * Reading the typed password on the click and building the request only after the connector's
 * connection check answers splits the work into two steps, with password carrying state between
 * them. Every outcome reaches the one result callback: no connection, a request that could not be
 * built, and the cloud's own answer. So the page gets exactly one SiteDeleteTask posted to the UI
 * thread.
 */
package app.pages;

import android.content.DialogInterface;
import android.widget.EditText;

import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.CloudRequest;
import app.cloud.request.ErrorMappingCallback;
import app.cloud.request.RemoveNetworkCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.Site;
import app.util.ErrorLog;

import java.net.URL;

import org.json.JSONObject;

/**
 * OK button of SitePage's delete dialog. Once the connection check passes, the site is deleted on
 * the cloud: DELETE site/&lt;siteId&gt; with the user's session and {"password", "token"}.
 * RemoveNetworkCallback then drops the site's invitation; SiteDeleteTask shows the outcome on the
 * UI thread.
 */
public final class PasswordDeleteListener implements DialogInterface.OnClickListener, BooleanCallback {
    public final SitePage page;
    public final EditText passwordField;
    /**
     * Set in onClick and read in onResult; a second click before the check answers overwrites it.
     */
    public String password;

    public PasswordDeleteListener(SitePage page, EditText passwordField) {
        this.page = page;
        this.passwordField = passwordField;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Taken now so that onResult sends what was typed when OK was pressed.
        password = passwordField.getText().toString();
        Casa.instance.cloudConnector.checkConnection(this);
    }

    @Override
    public final void onResult(boolean confirmed) {
        SitePage page = this.page;
        // Only the code reaches SiteDeleteTask; the value from whichever path finishes is dropped.
        ResultCallback callback = (code, value) -> Casa.instance.runOnUiThread(new SiteDeleteTask(page, code));
        if (!confirmed) {
            callback.onResult(ResultCode.ResultNoConnection, null);
            return;
        }
        CloudConnector connector = Casa.instance.cloudConnector;
        Site site = page.site;
        try {
            // new URL(base, relative) resolves against the base, so "site/" lands under the base
            // path only when the base URL ends in a slash.
            CloudRequest request = new CloudRequest(new URL(connector.baseUrl, "site/" + site.siteId), connector);
            request.setSession(connector.domain.session);
            request.method = "DELETE";
            JSONObject object = new JSONObject();
            object.put("password", password);
            object.put("token", connector.domain.token);
            request.setJsonBody(object);
            request.successListener = new RemoveNetworkCallback(connector, site, callback);
            request.errorListener = new ErrorMappingCallback(callback);
            request.start();
        } catch (Exception exception) {
            // A failure while building the URL, body or request is logged and reported as
            // ResultFailed, so the page still gets an outcome.
            ErrorLog.logError("deleteSite got:", exception, exception);
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }
}
