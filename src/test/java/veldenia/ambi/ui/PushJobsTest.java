package veldenia.ambi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Tasks;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.control.GatewayStatus;
import app.pages.NetworkMonitor;
import app.pages.Popover;
import veldenia.ambi.pages.UI;

import veldenia.core.gcm.TokenListener;

/** The push token and the phone's connectivity, with Casa started against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void pushTokenReachesTheCloudWithTheLogin() throws Exception {
        // Google's service completes the token task that Gcm.onStart asked for.
        Launcher app = new Launcher();
        new TokenListener(app.casa.ui.gcm).onComplete(Tasks.forResult("fcm-token-1"));
        assertEquals("fcm-token-1", app.casa.domain.token);
        CloudTest.signIn(app);
        assertEquals("fcm-token-1", app.cloud.pushTokens.get("u1"));
    }

    /** Sets the phone's active network connected or not, as ConnectivityManager reports it. */
    static NetworkInfo connection(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
        return info;
    }

    @Test
    public void losingAndRegainingTheConnectionIsSeen() throws Exception {
        // The gateway's Wi-Fi page, as GatewaySetupFragment's Wi-Fi row opens it, watches the
        // connection: lost, the page and the app are offline; back, the page reads the gateway's
        // status again from the Rigado cloud (here the stand-in).
        Launcher app = new Launcher();
        app.casa.rigadoConnector.baseUrl = new URL(app.cloud.url() + "/api/");
        shadowOf(app.casa.getApplication()).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        app.casa.wifiManager.setWifiEnabled(true);
        NetworkMonitor page = (NetworkMonitor) Popover.newPopover(NetworkMonitor.class.getName(), null, null, null);
        UI.openPage(page, "RigadoWiFiPage", true, true);
        page.gatewayStatus = GatewayStatus.fromJson(new JSONObject().put("lastMetrics", new JSONObject().put("serial", "GW1")));
        app.run(1);
        assertEquals(NetworkMonitor.STATE_SCANNING, page.state);

        app.casa.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connection(false)));
        app.run(1);
        assertEquals(NetworkMonitor.STATE_NO_CONNECTION, page.state);
        assertTrue(app.casa.isOfflineMode());

        connection(true);
        ConnectivityManager manager = (ConnectivityManager) app.casa.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
        assertTrue(app.runUntil(10, () -> app.cloud.requests.contains("GET gateways/GW1")));
        assertFalse(app.casa.isOfflineMode());
    }
}
