package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.ui.Casa;

/**
 * Result of the Wi-Fi permission request of the gateway Wi-Fi page: granted, the scan starts;
 * denied, the page keeps offering the request.
 */
public final class WifiPermissionCallback implements BooleanCallback {
    public final NetworkMonitor monitor;

    public WifiPermissionCallback(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onResult(boolean granted) {
        NetworkMonitor monitor = this.monitor;
        if (granted) {
            Casa.instance.runOnUiThread(monitor::startScan);
        } else {
            monitor.setState(NetworkMonitor.STATE_NO_PERMISSION);
        }
    }
}
