/*
 * Timer task that polls for an active network connection. Once one exists, or the retries are used
 * up, it cancels the timer. When a callback is set, it adds the callback's Wi-Fi name and password
 * as a new connection in the gateway status. It then exports that configuration with a
 * GatewayConfigCallback.
 */
package app.pages;

import android.os.Build;

import veldenia.ambi.ui.Casa;

import app.control.GatewayStatus;

import java.util.List;
import java.util.TimerTask;

public class WifiRetryTask extends TimerTask {

  public final NetworkMonitor.RetryState retryState;

  public WifiRetryTask(NetworkMonitor.RetryState retryState) 
  {
    this.retryState = retryState;
  }

  @Override
  public void run() 
  {
    boolean connected = false;
    // getActiveNetwork needs API 23; older versions use getActiveNetworkInfo, and either counts
    // any active network.
    if (Build.VERSION.SDK_INT >= 23) 
      connected = retryState.activity.connectivityManager.getActiveNetwork() != null;
    else 
      connected = retryState.activity.connectivityManager.getActiveNetworkInfo() != null;

    // Starting from 0 retries, the first six runs without a connection raise the count to 6, and
    // the seventh gives up.
    if (!connected && retryState.retries <= 5) 
      ++retryState.retries;
    else {
      // The timer is cancelled and the export below proceeds even when retries ran out without a
      // connection.
      retryState.timer.cancel();
      NetworkMonitor.RetryState.Callback callback = retryState.callback;
      if (callback != null) {
        // Add the wireless connection to the gateway configuration
        RigadoPasswordCallback passwordCallback = (RigadoPasswordCallback) callback;
        NetworkMonitor monitor = passwordCallback.owner;
        String ssid = passwordCallback.name;
        String password = passwordCallback.secret;
        List<GatewayStatus.WifiSetting> list = monitor.gatewayStatus.getWifiSettings();
        // Example: with two saved Wi-Fi settings the new entry is named "Wireless connection 3".
        String name = "Wireless connection " + (list.size() + 1);
        GatewayStatus status = monitor.gatewayStatus;
        GatewayStatus.NetworkSetting connection = new GatewayStatus.WifiSetting(name, ssid, password);
        GatewayStatus.NetworkConfigs table = status.network;
        // Without a network config table the connection is not added, but the export still runs.
        if (table != null)
          table.connections.put(connection.connectionId, connection);
        Casa.instance.rigadoConnector.exportNetworkConfiguration(monitor.gatewayStatus, new GatewayConfigCallback(monitor));
      }
    }
  }
}
