/*
 * Bridges Android connectivity callbacks to the monitor's watcher. An available network calls
 * notifyAvailable, while onUnavailable and onLost both call notifyUnavailable, so a lost network
 * and a request that found no network are treated alike.
 */
package app.pages;

import android.net.ConnectivityManager;
import android.net.Network;

public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    
    public final NetworkMonitor.ConnectivityWatcher owner;
    
    public NetworkStateCallback(NetworkMonitor.ConnectivityWatcher owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network _network) {
        NetworkMonitor.ConnectivityWatcher.notifyAvailable(owner);
    }

    @Override
    public void onUnavailable() {
        NetworkMonitor.ConnectivityWatcher.notifyUnavailable(owner);
    }

    @Override
    public void onLost(Network _network) {
        NetworkMonitor.ConnectivityWatcher.notifyUnavailable(owner);
    }
    
}
