/*
 * Rebuilds the Wi-Fi list of a network monitor from the monitor's state, hands it to the monitor's
 * adapter, and then clears the loading flag. States 1 and 2 build a full list: the gateway's
 * current networks, an available-networks header, and then either a scan footer (state 2) or the
 * scan results with signal icons (state 1). State 3 shows one progress row. States 4, 5 and 6 each
 * show one empty-list row for no connection, missing permission or a Wi-Fi error; the last two
 * carry an action listener.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import app.control.GatewayStatus.WifiSetting;
import app.recycler.adapter.BaseRendererAdapter;
import app.reboot.schedule.TitledPageItem;
import app.ui.list.EmptyListItem;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.util.UiUtils;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class WifiListUpdater implements Runnable {

    public final NetworkMonitor owner;

    public WifiListUpdater(NetworkMonitor monitor) {
        owner = monitor;
    }

    @Override
    public final void run() {
        BaseRendererAdapter adapter;
        List items;
        NetworkMonitor monitor = this.owner;
        // The switch is on state minus one, so state 1 is case 0. A state outside 1 to 6 matches
        // no case and leaves the adapter untouched, yet setLoading(false) still runs.
        switch (monitor.state - 1) {
            case 0:
            case 1:
                adapter = monitor.adapter;
                LinkedList items2 = new LinkedList();
                for (WifiSetting current : monitor.gatewayStatus.getWifiSettings()) {
                    // The current-network header is added only before the first current setting.
                    // With no settings, the list starts directly with the available-networks
                    // header.
                    if (items2.isEmpty()) {
                        // Header and footer ids are the list size at insertion plus 100000. For
                        // example, the first header gets 100000, and a header added after two rows
                        // gets 100002.
                        items2.add(new ListItem(items2.size() + 100000, UiUtils.getString(Casa.instance, R.string.rigado_current_network_header)));
                    }
                    UI ui = Casa.instance.ui;
                    String ssid = current.ssid;
                    // Every network row, current or scanned, opens a WifiPasswordPrompt for the
                    // same monitor when chosen.
                    items2.add(new TitledPageItem(ui, R.drawable.icon_wlan, ssid, null, new WifiPasswordPrompt(monitor)));
                }
                items2.add(new ListItem(items2.size() + 100000, UiUtils.getString(Casa.instance, R.string.rigado_available_network_header)));
                if (monitor.state == 2) {
                    items2.add(new SectionFooter(items2.size() + 100000, UiUtils.getString(Casa.instance, R.string.rigado_wifi_scan_footer)));
                } else {
                    // In state 1 an empty scan list gives a no-networks footer instead of rows.
                    if (monitor.scanResults.isEmpty()) {
                        items2.add(new SectionFooter(items2.size() + 100000, UiUtils.getString(Casa.instance, R.string.rigado_no_wifi_footer)));
                    } else {
                        for (ScanResult scanResult : monitor.scanResults) {
                            UI ui2 = Casa.instance.ui;
                            // calculateSignalLevel with 5 levels yields 0 to 4. Levels 1 to 4 pick
                            // signal_wifi_1 to signal_wifi_4 and level 0 picks signal_wifi_0; for
                            // example level 3 fails the first two tests and yields signal_wifi_3.
                            int signalLevel = WifiManager.calculateSignalLevel(scanResult.level, 5);
                            int si = signalLevel != 1 ? signalLevel != 2 ? signalLevel != 3 ? signalLevel != 4 ? R.drawable.signal_wifi_0 : R.drawable.signal_wifi_4 : R.drawable.signal_wifi_3 : R.drawable.signal_wifi_2 : R.drawable.signal_wifi_1;
                            String ssid2 = scanResult.SSID;
                            items2.add(new TitledPageItem(ui2, si, ssid2, null, new WifiPasswordPrompt(monitor)));
                        }
                        // After the scan rows, a footer without text closes the section.
                        items2.add(new SectionFooter(items2.size() + 100000));
                    }
                }
                adapter.setItems(items2);
                break;
            case 3:
                adapter = monitor.adapter;
                Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_gateway);
                String string = UiUtils.getString(Casa.instance, R.string.rigado_no_connection_error_description);
                items = Collections.singletonList(new EmptyListItem(drawable, string));
                adapter.setItems(items);
                break;
            case 4:
                adapter = monitor.adapter;
                Drawable drawable2 = UiUtils.getDrawable(Casa.instance, R.drawable.icon_privileges);
                String errorDescription = UiUtils.getString(Casa.instance, R.string.rigado_permission_error_description);
                String errorAction = UiUtils.getString(Casa.instance, R.string.rigado_permission_error_action);
                items = Collections.singletonList(new EmptyListItem(drawable2, errorDescription, errorAction, new WifiPermissionClickListener(monitor)));
                adapter.setItems(items);
                break;
            case 5:
                adapter = monitor.adapter;
                Drawable drawable3 = UiUtils.getDrawable(Casa.instance, R.drawable.icon_wlan);
                String error = UiUtils.getString(Casa.instance, R.string.rigado_wifi_error_description);
                String action = UiUtils.getString(Casa.instance, R.string.rigado_wifi_error_action);
                items = Collections.singletonList(new EmptyListItem(drawable3, error, action, new WifiSettingsClickListener(monitor)));
                adapter.setItems(items);
                break;
            case 2:
                adapter = monitor.adapter;
                items = Collections.singletonList(new ProgressItem());
                adapter.setItems(items);
                break;
        }
        // Runs after every branch, including an unmatched state, so the loading indicator is
        // always cleared.
        monitor.setLoading(false);
    }
}
