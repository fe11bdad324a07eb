package app.pages;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanner page that UI shows first. It counts the networks, nearby devices and sites that are
 * reachable, warns when Bluetooth, the local network or the internet is missing, and opens the
 * network list, the nearby devices or the sites from its three buttons. UI fills in the counts
 * and the connection state on each poll and opens the networks by itself when it finds them.
 */
public class ListPage extends Popover implements FormListener {
    public static final int TARGET_NETWORKS = 0;
    public static final int TARGET_DEVICES = 1;
    public static final int TARGET_SITES = 2;

    /** Set once the views exist; UI writes the counts only then. */
    public boolean viewCreated;
    /** Set once the page has been laid out and made visible. */
    public boolean loaded;
    /** Touches go to the buttons only while the page is in front. */
    public boolean interactive;
    /** Button pressed by the current touch, or -1. */
    public int pressedIndex = -1;

    public TextView titleView;
    public TextView siteLabel;
    public View statusPanel;
    public View bluetoothWarning;
    public View lanWarning;
    public View networkWarning;
    public TextView networksCount;
    public TextView devicesCount;
    public TextView sitesCount;
    public View scanProgress;

    public ConnectivityManager connectivityManager;
    /** Bluetooth state from the connector; 0 means off. */
    public int bluetoothState;
    public boolean wifiConnected;
    public boolean wasWifiConnected;
    public boolean networkConnected;

    public final List<DelayedTarget> delayedTargets = new ArrayList<>();

    /**
     * Shows n on a count badge; a count of 0 hides the badge. A null view is ignored.
     */
    public static void setCount(TextView view, int n) {
        if (view == null) {
            return;
        }
        view.setText(n > 0 ? String.valueOf(n) : "");
        view.setVisibility(n > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        View root = inflater.inflate(R.layout.scanner, container, false);
        // Hidden until LayoutChangeListener has placed the buttons; it then shows the page and
        // sets loaded.
        root.setVisibility(View.INVISIBLE);
        loaded = false;
        root.addOnLayoutChangeListener(new LayoutChangeListener(this));
        root.setOnTouchListener(new HitTestTouchListener(this));

        titleView = root.findViewById(R.id.scanner_title);
        siteLabel = root.findViewById(R.id.scanner_site);
        statusPanel = root.findViewById(R.id.scanner_status_panel);
        bluetoothWarning = root.findViewById(R.id.scanner_bluetooth_warning);
        lanWarning = root.findViewById(R.id.scanner_lan_warning);
        networkWarning = root.findViewById(R.id.scanner_network_warning);
        networksCount = root.findViewById(R.id.networks_count);
        devicesCount = root.findViewById(R.id.devices_count);
        sitesCount = root.findViewById(R.id.sites_count);
        scanProgress = root.findViewById(R.id.scanner_progress);

        delayedTargets.clear();
        delayedTargets.add(new DelayedTarget(this, TARGET_NETWORKS, root.findViewById(R.id.networks_label)));
        delayedTargets.add(new DelayedTarget(this, TARGET_DEVICES, root.findViewById(R.id.devices_label)));
        delayedTargets.add(new DelayedTarget(this, TARGET_SITES, root.findViewById(R.id.sites_label)));
        for (DelayedTarget target : delayedTargets) {
            target.view.setOnClickListener(target);
        }

        View[] icons = {root.findViewById(R.id.networks_label), root.findViewById(R.id.devices_label),
                root.findViewById(R.id.sites_label)};
        Casa.instance.ui.applyFilterToViews(icons, false, false);

        connectivityManager = (ConnectivityManager) Casa.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        setCount(networksCount, 0);
        setCount(devicesCount, 0);
        setCount(sitesCount, 0);
        viewCreated = true;
        return root;
    }

    @Override
    public void onPopupLayout() {
        interactive = true;
        UI ui = Casa.instance.ui;
        // The counts are written again, since UI skips them while the page has no view.
        setCount(networksCount, ui.networkCount);
        setCount(devicesCount, ui.deviceCount + ui.hueCount);
        setCount(sitesCount, Casa.instance.domain.getSites().size());
        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        interactive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        loaded = false;
        delayedTargets.clear();
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(R.string.app_name);
        }
        return true;
    }

    public List<DelayedTarget> getDelayedTargets() {
        return delayedTargets;
    }

    /**
     * Pages opened by UI on its own (a found device, a Hue bridge) point at the nearby devices
     * button.
     */
    public View getAnchorView() {
        View view = getView();
        return view != null ? view.findViewById(R.id.devices_label) : null;
    }

    /**
     * The scan spinner turns while Bluetooth is on.
     */
    public void updateStatus() {
        if (scanProgress != null) {
            scanProgress.setVisibility(bluetoothState > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Opens the page of a button; nothing opens while the scanner is not in front.
     */
    public void openTarget(int index, View view) {
        if (!isVisible()) {
            return;
        }
        UI ui = Casa.instance.ui;
        switch (index) {
            case TARGET_NETWORKS:
                ui.cancelScanHelp();
                ui.openNetworkList(view, this);
                break;
            case TARGET_DEVICES:
                ui.cancelScanHelp();
                ui.openNearbyDevices(view, this);
                break;
            case TARGET_SITES:
                ui.cancelScanHelp();
                UI.openSiteListPage(this, true, view);
                break;
            default:
                break;
        }
    }

    /**
     * The network list UI opens from this page hands it the network row that was tapped.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() instanceof app.control.Network2) {
            Casa.instance.ui.openNetwork((app.control.Network2) view.getTag(), true);
        }
    }

    @Override
    public void showHelp() {
        HelpDialog dialog = HelpDialog.create(Casa.instance, this);
        dialog.addIconRow(R.drawable.icon_network, R.string.help_scanner_networks, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_bluetooth, R.string.help_scanner_devices, UiUtils.highlightFilter);
        dialog.addIconRow(R.drawable.icon_sites, R.string.help_scanner_sites, UiUtils.highlightFilter);
        dialog.show(Casa.instance.getSupportFragmentManager(), "ScannerHelp");
    }
}
