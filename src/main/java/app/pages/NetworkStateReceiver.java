/*
 * Receives connectivity broadcasts and reads the NetworkInfo extra from them. CONNECTED is passed
 * to the callback as onConnected and DISCONNECTED as onDisconnected, while every other state is
 * ignored.
 */
package app.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

    public final NetworkMonitor.ConnectionCallback callback;

    public NetworkStateReceiver(NetworkMonitor.ConnectionCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // A broadcast without the NetworkInfo extra is ignored.
        if (networkInfo == null)
            return;

        switch (networkInfo.getState()) {
            case CONNECTING:
                break;
            case CONNECTED:
                callback.onConnected();
                break;
            case SUSPENDED:
                break;
            case DISCONNECTING:
                break;
            case DISCONNECTED:
                callback.onDisconnected();
                break;
            case UNKNOWN:
                break;
        }
    }
}
