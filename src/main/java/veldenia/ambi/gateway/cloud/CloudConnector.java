/*
 * Builds and sends requests to a cloud API for the app's domain, and each request waits for a
 * network check first. Request methods compose a path and hand it to sendRequest, which wraps it
 * in a request object; checkConnection then calls that object back with true or false. When the
 * device is offline, the check shows a retry/cancel alert, unless busy is set, in which case the
 * callback gets false at once. The API address is picked from BASE_URLS by urlIndex and rebuilt
 * into baseUrl on create and after configure. Lifecycle start runs a sync check, and stop cancels
 * queued requests unless the domain keeps the cloud alive.
 */
package veldenia.ambi.gateway.cloud;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.CancelRequestsTask;
import app.cloud.request.CloudRequest;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.AppHandlers;
import app.control.BitmapSource2;
import app.control.FixtureInfo;
import app.control.Invitation;
import app.control.Network2;
import app.control.Profile;
import app.util.ErrorLog;
import app.util.Log2;
import app.util.UiUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CloudConnector is used to communicate with the cloud service.
 */
public class CloudConnector implements LifecycleObserver {
    public static final int DEFAULT_URL_INDEX = 0;
    /**
     * buildApiUrl gives indexes 0 and 1 an "api" host prefix. Index 2 is the slot that configure
     * overwrites and getDevBaseUrl reads, and it gets an "/api/" suffix instead. The array is an
     * instance field, so an override lasts only as long as this connector.
     */
    public final String[] BASE_URLS = { "https://cloud.example", "https://dev.cloud.example", "http://10.15.10.65:8080" };

    public final BluetoothAdapter bluetoothAdapter;
    public final ConnectivityManager connectivityManager;
    public final Domain domain;
    public final Casa casa;
    /**
     * Parsed form of buildApiUrl(). It stays null until onCreate runs, and it keeps its old value
     * if a new URL fails to parse.
     */
    public URL baseUrl;
    public int urlIndex;
    /**
     * When set, the next offline checkConnection answers false without showing the alert. onStart,
     * loadFixtureIcon and downloadImage set it; any finished check and onStop clear it.
     */
    public boolean busy;

    /**
     * Guarded by its own monitor; cancelPendingRequests swaps the contents out under that lock.
     */
    public final ArrayList<CloudRequest> pendingRequests = new ArrayList<>();
    public boolean flushPending;

    public CloudConnector(final Lifecycle lifecycleOwner, final Casa casa, final BluetoothAdapter bluetoothAdapter, final ConnectivityManager connectivityManager, final Domain domain) {
        this.urlIndex = DEFAULT_URL_INDEX;
        this.casa = casa;
        this.bluetoothAdapter = bluetoothAdapter;
        this.connectivityManager = connectivityManager;
        this.domain = domain;
        // The back-reference lets the domain reach this connector. Registering as an observer
        // makes the lifecycle handlers fire, and onCreate is the one that fills baseUrl.
        this.domain.cloudConnector = this;
        lifecycleOwner.addObserver(this);
    }

    /**
     * checkConnection checks if there is a network connection available to reach cloud service.
     *
     * @param callback receives true if there is a network connection; otherwise it receives false
     *                 or a retry dialog is shown.
     */
    public void checkConnection(final BooleanCallback callback){
        if (this.isNetworkConnected()) {
            callback.onResult(true);
            // A finished check always clears busy, so the skip-the-alert case covers a single
            // check only.
            this.busy = false;
        } else if (this.busy) {
            callback.onResult(false);
            this.busy = false;
        } else {
            // The callback is not answered here; it is passed to the retry and cancel handlers,
            // which answer it after the user picks a button.
            UiUtils.showAlert(this.casa, "no_network", R.string.internet_notAvailableTitle, R.string.internet_notAvailableMessage, R.string.btn_retry, new NoNetworkRetryHandler(this, callback), R.string.btn_cancel, new NoNetworkCancelHandler(callback));
        }
    }

    public final void cancelPendingRequests() {
        ArrayList<CloudRequest> requests;
        // The copy is taken under the lock and posted outside it. This keeps the lock short and
        // lets new requests queue while the old ones are cancelled through AppHandlers.handler.
        synchronized (this.pendingRequests) {
            requests = new ArrayList<>(this.pendingRequests);
            this.pendingRequests.clear();
        }
        AppHandlers.handler.post(new CancelRequestsTask(requests));
        this.flushPending = false;
    }

    /**
     * currentBaseUrl returns the current base URL for cloud API.
     *
     * @return the current base URL for cloud API as a String.
     */
    public String currentBaseUrl() {
        // urlIndex must be 0 to 2, or the array access throws ArrayIndexOutOfBoundsException.
        return BASE_URLS[this.urlIndex];
    }

    public final void updateBaseUrl() {
        try {
            // On a MalformedURLException the error is only logged and the previous baseUrl stays.
            this.baseUrl = new URL(this.buildApiUrl());
        } catch (final MalformedURLException e) {
            Log2.error("wrong url " + e, e);
        }

        Log2.info(this + "setBaseURL " + this.baseUrl);
    }

    /**
     * configure configures the cloud API base URL and the development base URL which can be used for
     * debugging.
     *
     * @param urlIndex identifies the actual base URL for cloud API; -1 keeps the current one.
     * @param devBaseUrl is the development base URL for cloud API.
     * @param invitationRequired if true, the domain is notified after the change.
     */
    public void configure(int urlIndex, String devBaseUrl, boolean invitationRequired) {
        // 0xffffffff is the int -1, the documented keep-current value. Any other value is stored
        // as given and later used directly as the array index.
        if (urlIndex != 0xffffffff) {
            this.urlIndex = urlIndex;
        }

        if (devBaseUrl != null) {
            BASE_URLS[2] = devBaseUrl;
        }

        // The URL is rebuilt after both fields change, so baseUrl reflects the new index and the
        // new dev URL together.
        this.updateBaseUrl();
        
        if (invitationRequired) {
            this.domain.onCloudServerChanged();
        }
    }

    public final String buildApiUrl() {
        final String baseURL = this.currentBaseUrl();
        if (this.urlIndex < 2) {
            final int colonIndex = baseURL.indexOf("://");
            if (colonIndex != -1) {
                return new StringBuilder().append(baseURL, 0, colonIndex + 3).append("api").append(this.urlIndex == 0 ? "." : "-").append(baseURL.substring(colonIndex + 3)).toString();
            }
        }

        return ErrorLog.concat(baseURL, "/api/");
    }

    public final void getWithChannel(final String path, final String description, final int type, final ResultCallback resultCallback) {
        String channel = this.domain.updateChannel;
        String url;
        // With an update channel, the URL-encoded channel is added as a query parameter.
        // "firmware" becomes "firmware?channel=beta", and "firmware?x=1" gets "&channel=beta".
        // Without a channel, or if encoding fails, the path goes out unchanged.
        if (channel != null) {
            try {
                channel = "channel=" + URLEncoder.encode(channel, "UTF-8");
                url = path + (path.contains("=") || path.contains("?") ? "&" : "?");
                url = url + channel;
            } catch (final UnsupportedEncodingException exception) {
                url = path;
                Log2.error(description + ": channel=" + channel + ": " + exception, exception);
            }
        } else {
            url = path;
        }

        this.sendRequest(url, description + " " + url + ": ", null, false, "GET", null, type, resultCallback);
    }

    /**
     * @return the development base URL or null if it is not set.
     */
    public String getDevBaseUrl() {
        final String devBaseUrl = BASE_URLS[2];
        // An empty override set through configure is reported as null.
        return devBaseUrl == null || devBaseUrl.isEmpty() ? null : devBaseUrl;
    }

    public void loadFixtureIcon(final FixtureInfo fixture, final ResultCallback callback) {
        // Setting busy first makes an offline check answer false at once instead of prompting.
        this.busy = true;
        final String path = ErrorLog.appendAndBuild(ErrorLog.newBuilder("fixture/"), fixture.id, "/icon");
        this.sendRequest(path, ErrorLog.concat("loadFixtureIcon ", path, ": "), null, false, "GET", null, 1, new FixtureIconCallback(fixture, callback));
    }

    public String getAppBaseUrl() {
        return this.urlIndex == 1 || this.urlIndex == 2 ? this.currentBaseUrl() : this.currentBaseUrl().replace("//", "//app.");
    }

    public void restoreNetwork(final Network2 network, final ResultCallback callback) {
        // Without a network id there is nothing to restore, so the callback gets ResultOk rather
        // than an error.
        if (network == null || network.networkId == null) {
            callback.onResult(ResultCode.ResultOk, null);
            return;
        }

        // The task is the BooleanCallback of the connection check, so it runs only after the check
        // answers.
        RestoreNetworkTask task = new RestoreNetworkTask(this, network, callback);
        this.checkConnection(task);
    }

    public void requestNetworkDownload(final Invitation invitation, final String keyName,
                                       final Network2 network, ResultCallback callback) {
        // Invitation, profile and key name must all be present; the network itself may be null
        // here.
        if (invitation != null && this.domain.profile != null && keyName != null) {
            NetworkDownloadTask requestTask = new NetworkDownloadTask(this, network, invitation, keyName, callback);
            this.checkConnection(requestTask);
        }
        else {
            callback.onResult(ResultCode.ResultFailed, null);
        }
    }

    public void getUser(final Profile profile, ResultCallback resultCallback) {
        if (profile == null) {
            resultCallback.onResult(ResultCode.ResultFailed, null);
            return;
        }

        // The request is a GET on "user/" plus the user id, with no session value.
        // UserProfileCallback receives the profile together with the caller's callback.
        final String path = ErrorLog.newBuilder("user/").append(profile.userId).toString();
        this.sendRequest(path, ErrorLog.concat("getUser ", path, ": "), null, true, "GET", null, 2, new UserProfileCallback(this, profile, resultCallback));
    }

    public void downloadImage(final BitmapSource2 bitmapSource, ResultCallback resultCallback) {
        // An image needs an id and a network that holds a visitor key; the network's session goes
        // with the request.
        if (bitmapSource.imageId != null && bitmapSource.network != null && bitmapSource.network.visitorKey != null) {
            this.busy = true;
            this.sendRequest(ErrorLog.newBuilder("image/").append(bitmapSource.imageId).toString(), "downloadImage " + bitmapSource + ": ", bitmapSource.network.session, true, "GET", null, 1, new DelayChangeHandler(bitmapSource, resultCallback));
            return;
        }

        Log2.info("downloadImage with unproper image " + bitmapSource);
        resultCallback.onResult(ResultCode.ResultFailed, null);
    }

    public void networkRestoreResolve(final Network2 network, final int userChoice, final int version, ResultCallback resultCallback) {
        if (network == null || network.networkId == null) {
            resultCallback.onResult(ResultCode.ResultFailed, null);
            return;
        }

        // For network id "n1", choice 1 and version 7, the path is "network/n1/history/1/7". It is
        // sent as a PUT with the network's session.
        final String path = ErrorLog.newBuilder("network/").append(network.networkId).append("/history/").append(userChoice).append('/').append(version).toString();
        this.sendRequest(path, ErrorLog.concat("networkRestoreResolve ", path, ": "), network.session, true, "PUT", null, 2, resultCallback);
    }

    /**
     * Tells the cloud that a gateway token no longer serves its network, after this device took the
     * gateway over: POST "network/release" with {token}. Without a token there is nothing to release
     * and the callback gets ResultOk at once.
     */
    public void releaseNetwork(final String token, final ResultCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onResult(ResultCode.ResultOk, null);
            return;
        }

        final JSONObject body = new JSONObject();
        try {
            body.put("token", token);
        } catch (final JSONException exception) {
            // The error is only logged, and the body is still sent.
            Log2.error("releaseNetwork: " + exception, exception);
        }
        this.sendRequest("network/release", "releaseNetwork: ", this.domain.session, true, "POST", body, 2, callback);
    }

    /**
     * The only type values passed in this class are 1 and 2. needsAPIPath is false only for
     * getWithChannel and loadFixtureIcon. successStatusCodeSessionKey carries a session value,
     * either the network's or the domain's, or null.
     */
    public final void sendRequest(final String apiPath, final String description, final String successStatusCodeSessionKey, final boolean needsAPIPath, final String requestMethod, final JSONObject jsonDataObject, final int type, final ResultCallback resultCallback) {
        // Every request waits for the connection check; the request object runs as its
        // BooleanCallback.
        this.checkConnection(new UnitGridStyleDefault(this, apiPath, successStatusCodeSessionKey, needsAPIPath, requestMethod, jsonDataObject, type, description, resultCallback));
    }

    public final String sanitizeDeviceName(String deviceName) {
        if (UiUtils.containsInvalidChars(deviceName)) {
            // Invalid characters are replaced with "?"; a valid name is returned unchanged.
            deviceName = UiUtils.replaceInvalidChars(deviceName, "?");
        }

        return deviceName;
    }

    public final JSONObject exportNetwork(final Network2 network) {
        // Starts from the network's public export and adds the domain token, the Bluetooth adapter
        // name (empty when there is no adapter) and the client info. A JSON error is logged, and
        // keys added before it are kept.
        final JSONObject networkJson = network.exportPublic(false);
        try {
            networkJson.put("token", this.domain.token);
            networkJson.put("deviceName", this.sanitizeDeviceName(this.bluetoothAdapter != null ? this.bluetoothAdapter.getName() : ""));
            networkJson.put("clientInfo", this.casa.getClientInfo());
        } catch (final JSONException exception) {
            Log2.error(this + " exportNetwork: " + exception, exception);
        }

        return networkJson;
    }

    public static ResultCode resultFromStatusCode(int statusCode) {
        // Only failure codes are told apart: 0 gives ResultNoConnection, and 404 and 410 both give
        // ResultNotFound. Any other code, 200 included, gives ResultFailed, so success has to be
        // recognised before this is used.
        switch (statusCode) {
            case 0:
                return ResultCode.ResultNoConnection;
            case 401:
                return ResultCode.ResultUnauthorized;
            case 403:
                return ResultCode.ResultForbidden;
            case 404:
            case 410:
                return ResultCode.ResultNotFound;
            default:
                return ResultCode.ResultFailed;
        }
    }

    /**
     * @return true if there is network connectivity, false otherwise.
     */
    public boolean isNetworkConnected() {
        final NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        // Only the active network is checked; a null NetworkInfo counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        // Fills baseUrl before any request can be built.
        this.updateBaseUrl();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // busy is raised so that an offline start hands StartSyncTask false instead of showing the
        // alert.
        this.busy = true;
        checkConnection(StartSyncTask.INSTANCE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // When the domain keeps the cloud alive, both busy and the queued requests survive the
        // stop.
        if (this.domain.isCloudKeptAlive()) {
            return;
        }

        this.busy = false;
        // A Throwable from cancellation is caught and logged, so onStop always returns normally.
        try {
            this.cancelPendingRequests();
        } catch (Throwable e) {
            Log2.error(this + "cleanRequests " + e, e);
        }
    }
}
