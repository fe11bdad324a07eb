/*
 * Sends requests to a fixed gateway API, whose base is set on create, after a network check. It
 * fetches gateway records and posts gateway configurations keyed by serial. Each request is
 * wrapped in a RigadoRequest and passed to checkConnection as its callback. When offline, a
 * retry/cancel alert is shown, except for the first check after a start, which gets false at once.
 * getGateways and postConfiguration answer ResultFailed for an empty id, and the two export
 * methods build the JSON body that postConfiguration posts.
 */
package veldenia.ambi.gateway.cloud;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.GatewayStatus;
import app.util.Log2;
import app.util.UiUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RigadoConnector is used to communicate with Rigado service.
 */
public class RigadoConnector implements LifecycleObserver
{
    public final ConnectivityManager connectivityManager;
    public final Domain domain;
    public final Casa casa;
    public URL baseUrl;
    /**
     * Set by onStart so that the first offline check after a start returns false without an alert.
     * Any finished check and onStop clear it.
     */
    public boolean awaitingNetwork;

    /**
     * Unlike CloudConnector, this does not register itself on the domain. Registering as an
     * observer triggers onCreate, which sets baseUrl.
     */
    public RigadoConnector(final Lifecycle lifecycleOwner, final Casa casa, final ConnectivityManager connectivityManager, final Domain domain)
    {
        this.casa = casa;
        this.connectivityManager = connectivityManager;
        this.domain = domain;
        lifecycleOwner.addObserver(this);
    }

    public final void sendRequest(final String gatewayPropertyURL, final String description, final String requestMethod, final JSONObject jsonDataObject, final int type, final ResultCallback resultCallback)
    {
        // The RigadoRequest is the check's BooleanCallback, so nothing is sent until connectivity
        // is answered.
        this.checkConnection(new RigadoRequest(this, gatewayPropertyURL, requestMethod, jsonDataObject, type, description, resultCallback));
    }

    public void checkConnection(final BooleanCallback callback)
    {
        final boolean networkAvailable;
        // From API 23 the active network counts only if it has Wi-Fi, cellular or Ethernet
        // transport; other transports count as unavailable. Older versions only ask whether the
        // active NetworkInfo is connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final Network nw = this.connectivityManager.getActiveNetwork();
            NetworkCapabilities nc = this.connectivityManager.getNetworkCapabilities(nw);
            networkAvailable = nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
        }
        else
        {
            final NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
            networkAvailable = networkInfo != null && networkInfo.isConnected();
        }

        if (networkAvailable)
        {
            callback.onResult(true);
            this.awaitingNetwork = false;
        }
        else if (this.awaitingNetwork)
        {
            callback.onResult(false);
            this.awaitingNetwork = false;
        }
        else
        {
            // The callback is handed to the retry and cancel handlers and is answered from the
            // dialog, not here.
            UiUtils.showAlert(this.casa, "no_network", R.string.internet_notAvailableTitle, R.string.internet_notAvailableMessage, R.string.btn_retry, new RigadoRetryHandler(this, callback), R.string.btn_cancel, new RigadoCancelHandler(callback));
        }
    }

    public void getGateways(String s , ResultCallback resultCallback)
    {
        ResultCode result = ResultCode.ResultFailed;
        String[] parts;

        try
        {
            parts = s.split("/" );
            if ( parts.length >= 4 )
            {
                s = parts[ 3 ];
            }

            if ( TextUtils.isEmpty(s) )
            {
                resultCallback.onResult(result, null );
                return;
            }

            final String property = "gateways/" + s;
            this.sendRequest(property, "getGateways " + property + ": ", "GET", null, 2, resultCallback);
        }
        catch ( final Exception exception )
        {
            Log2.error( "getGateways with " + exception, exception);
            resultCallback.onResult(result, null );
        }
    }

    public void exportAppSettings(GatewayStatus gatewayStatus , ResultCallback resultCallback)
    {
        // The serial is the configuration key; postConfiguration answers ResultFailed when it is
        // empty.
        final String property = gatewayStatus.serial;
        JSONObject configurationObject = new JSONObject();

        try
        {
            // The body is {"type":"APP_SET","settings":<app set JSON>}. Without an app set the
            // object stays empty and is still posted.
            if ( gatewayStatus.appSet != null )
            {
                configurationObject
                    .put("type", "APP_SET")
                    .put("settings", gatewayStatus.appSet.toJson());
            }
        }
        catch ( final JSONException exception )
        {
            Log2.error("failed export app set ", exception);
        }

        this.postConfiguration(property, configurationObject, resultCallback);
    }

    public void exportNetworkConfiguration(GatewayStatus gatewayStatus , ResultCallback resultCallback)
    {
        final String property = gatewayStatus.serial;

        JSONObject configurationObject = new JSONObject();

        try
        {
            // The body is {"type":"NETWORK","settings":{"connections":<network JSON>}}, or an
            // empty object when the status has no network.
            if ( gatewayStatus.network != null )
            {
                configurationObject
                    .put("type", "NETWORK")
                    .put("settings", new JSONObject().put("connections", gatewayStatus.network.toJson()));
            }
        }
        catch ( final JSONException exception )
        {
            Log2.error( "failed export network configuration ", exception );
        }

        this.postConfiguration(property, configurationObject, resultCallback);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate()
    {
        try
        {
            // Unlike CloudConnector, the base address is fixed and has no index or override.
            this.baseUrl = new URL("https://api.rigado.com/v1/");
        }
        catch (final MalformedURLException exception)
        {
            Log2.error("wrong url " + exception, exception);
        }

        Log2.info(this + "setBaseURL " + this.baseUrl);
    }

    public final void postConfiguration(final String property, final JSONObject jsonDataObject, final ResultCallback resultCallback)
    {
        ResultCode result = ResultCode.ResultFailed;

        // An empty or null serial fails at once, before any network check.
        if ( TextUtils.isEmpty(property) )
        {
            resultCallback.onResult(result, null );
            return;
        }

        try
        {
            // The serial goes into the query string as it is, without URL encoding, so "A1" gives
            // "configurations?serial=A1".
            final String path = "configurations?serial=" + property;
            this.sendRequest(path, "postConfiguration " + path + ": ", "POST", jsonDataObject, 2, resultCallback);
        }
        catch ( final Exception exception )
        {
            Log2.error("postConfiguration with " + exception, exception);
            resultCallback.onResult(result, null );
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Raised before the check, so an offline start passes false to ConnectionStartTask instead
        // of prompting.
        this.awaitingNetwork = true;
        this.checkConnection(ConnectionStartTask.INSTANCE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Only the flag is reset; unlike CloudConnector, no requests are cancelled on stop.
        this.awaitingNetwork = false;
    }
}
