/*
 * On a tap, opens the system Wi-Fi settings panel from API 29 on; older systems switch Wi-Fi on
 * directly.
 */
package app.pages;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import veldenia.ambi.ui.Casa;

public final class WifiSettingsClickListener implements View.OnClickListener {
    public final NetworkMonitor page;

    @Override
    public final void onClick(View view) {
        NetworkMonitor networkMonitor = this.page;
        if (Build.VERSION.SDK_INT >= 29) {
            // Launched through the monitor's registered launcher, with no launch options.
            networkMonitor.wifiPanelLauncher.launch(new Intent("android.settings.panel.action.WIFI"), null);
        } else {
            Casa.instance.wifiManager.setWifiEnabled(true);
        }
    }

    public WifiSettingsClickListener(NetworkMonitor networkMonitor) {
        this.page = networkMonitor;
    }
}
