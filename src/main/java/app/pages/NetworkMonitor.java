package app.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cloud.request.ResultCode;
import app.control.GatewayStatus;
import app.reboot.schedule.TitledPageItem;
import app.recycler.DividerDecoration;
import app.recycler.RawRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.ui.list.EmptyListItem;
import app.ui.list.EmptyListRenderer;
import app.ui.list.ListItem;
import app.ui.list.ProgressItem;
import app.ui.list.SectionFooter;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.ui.base.recyclerView.ProgressRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionFooterRenderer;
import veldenia.ambi.ui.base.recyclerView.SectionHeaderRenderer;
import veldenia.ambi.ui.main.more.gateway.WiFiRenderer;
import veldenia.sylvania.R;

import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Wi-Fi of a dedicated (Rigado) gateway ("RigadoWiFiPage", opened from GatewaySetupFragment): the
 * Wi-Fi networks the gateway is configured for, and the networks this phone sees nearby. Picking
 * one asks for its password (WifiPasswordPrompt); addWifi then writes it into the gateway's
 * network configuration once the phone is online (WifiRetryTask) and reads the gateway's status
 * back. The page watches the phone's connection while it is started: offline it shows the
 * no-connection state, and when the connection returns it reloads the gateway's status and scans
 * again. WifiListUpdater draws the list for the state:
 * 1 scan results, 2 scanning, 3 loading, 4 no connection, 5 Wi-Fi permissions missing, 6 Wi-Fi off.
 */
public class NetworkMonitor extends Popover {
    public static final int STATE_RESULTS = 1;
    public static final int STATE_SCANNING = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_NO_CONNECTION = 4;
    public static final int STATE_NO_PERMISSION = 5;
    public static final int STATE_WIFI_OFF = 6;

    /** The gateway's status, with its network configuration; set by the opener. */
    public GatewayStatus gatewayStatus;
    /** The Wi-Fi network being added and its password, from the prompt until the next one. */
    public RigadoPasswordCallback passwordCallback;
    public RawRendererAdapter adapter;
    public int state = STATE_LOADING;
    public boolean loading;
    /** Nearby networks the gateway does not know yet, one per SSID, strongest first. */
    public List<ScanResult> scanResults = new ArrayList<>();
    public ConnectivityManager connectivityManager;
    public ConnectivityWatcher watcher;
    public BroadcastReceiver scanReceiver;
    /**
     * The system's Wi-Fi panel (WifiSettingsClickListener); its result is only logged, the scan
     * restarts when the phone's connection comes (onConnectionChanged).
     */
    public final ActivityResultLauncher<Intent> wifiPanelLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), ActivityResultLogger.INSTANCE);

    @Override
    public void onStart() {
        super.onStart();
        Casa casa = Casa.instance;
        connectivityManager = (ConnectivityManager) casa.getSystemService(Context.CONNECTIVITY_SERVICE);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                readScanResults();
            }
        };
        registerReceiver(casa, scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        watcher = new ConnectivityWatcher(this);
        watcher.start();
        startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (watcher != null) {
            watcher.stop();
            watcher = null;
        }
        if (scanReceiver != null) {
            try {
                Casa.instance.unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException e) {
                Log2.error(this + " unregister scan receiver " + e, e);
            }
            scanReceiver = null;
        }
    }

    /** Receivers of system broadcasts only; from Android 13 that is said when registering. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public boolean isOnline() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The permissions that WifiPermissionClickListener asks for. */
    public boolean hasWifiPermissions() {
        Casa casa = Casa.instance;
        boolean granted = ContextCompat.checkSelfPermission(casa, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= 28) {
            granted = granted && ContextCompat.checkSelfPermission(casa, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            granted = granted && ContextCompat.checkSelfPermission(casa, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * Shows the gateway's current networks and asks the phone for a Wi-Fi scan; results already at
     * hand are shown at once.
     */
    public void startScan() {
        WifiManager wifi = Casa.instance.wifiManager;
        if (gatewayStatus == null) {
            setState(STATE_NO_CONNECTION);
        } else if (!hasWifiPermissions()) {
            setState(STATE_NO_PERMISSION);
        } else if (wifi == null || !wifi.isWifiEnabled()) {
            setState(STATE_WIFI_OFF);
        } else if (!isOnline()) {
            setState(STATE_NO_CONNECTION);
        } else {
            setState(STATE_SCANNING);
            try {
                wifi.startScan();
            } catch (SecurityException e) {
                Log2.error(this + " startScan " + e, e);
            }
            readScanResults();
        }
    }

    /** Keeps the strongest result of each SSID that the gateway does not know yet. */
    public void readScanResults() {
        WifiManager wifi = Casa.instance.wifiManager;
        if (wifi == null || state != STATE_SCANNING && state != STATE_RESULTS) {
            return;
        }
        List<ScanResult> results;
        try {
            results = wifi.getScanResults();
        } catch (SecurityException e) {
            Log2.error(this + " getScanResults " + e, e);
            setState(STATE_NO_PERMISSION);
            return;
        }
        if (results == null || results.isEmpty()) {
            return;
        }
        Map<String, ScanResult> strongest = new LinkedHashMap<>();
        for (Object item : FluentIterable.from(results).filter(SsidFilter.INSTANCE).filter(new UnknownNetworkPredicate(this))) {
            ScanResult result = (ScanResult) item;
            ScanResult other = strongest.get(result.SSID);
            if (other == null || other.level < result.level) {
                strongest.put(result.SSID, result);
            }
        }
        List<ScanResult> sorted = new ArrayList<>(strongest.values());
        Collections.sort(sorted, (a, b) -> Integer.compare(b.level, a.level));
        scanResults = sorted;
        setState(STATE_RESULTS);
    }

    /** Reads the gateway's status from the Rigado cloud again, then scans. */
    public void reload() {
        if (gatewayStatus == null) {
            setState(STATE_NO_CONNECTION);
            return;
        }
        setState(STATE_LOADING);
        Casa.instance.rigadoConnector.getGateways(gatewayStatus.serial, (code, result) -> {
            if (code == ResultCode.ResultOk && result instanceof JSONObject) {
                gatewayStatus = GatewayStatus.fromJson((JSONObject) result);
                Casa.instance.runOnUiThread(this::startScan);
            } else {
                setState(STATE_NO_CONNECTION);
            }
        });
    }

    /**
     * Adds the Wi-Fi network to the gateway's configuration; WifiPasswordListener calls this with
     * the SSID picked and the password entered. The write waits for the phone to be online (at most
     * six seconds), and GatewayConfigCallback gets its result.
     */
    public void addWifi(String ssid, String password) {
        setState(STATE_LOADING);
        passwordCallback = new RigadoPasswordCallback(this, ssid, password);
        RetryState retryState = new RetryState(this, passwordCallback);
        retryState.timer.schedule(new WifiRetryTask(retryState), 0, 1000);
    }

    /**
     * The gateway refused the password (RigadoPasswordCallback told the user): the page reads the
     * gateway's status again and asks for the same network's password once more.
     */
    public void retry() {
        String ssid = passwordCallback.name;
        Casa.instance.runOnUiThread(() -> {
            reload();
            new WifiPasswordPrompt(this).bind(new TitledPageItem(Casa.instance.ui, R.drawable.icon_wlan, ssid, null, null), null);
        });
    }

    /** The write failed: the error is shown and the gateway's status read again. */
    public void onConfigFailed() {
        Casa.instance.runOnUiThread(() -> Toast.makeText(Casa.instance, R.string.rigado_no_connection_error_description,
                Toast.LENGTH_LONG).show());
        reload();
    }

    /** Offline the page shows so; back online it reloads the gateway's status or scans again. */
    public void onConnectionChanged(boolean connected) {
        Casa.instance.runOnUiThread(() -> {
            if (!isAdded()) {
                return;
            }
            if (!connected) {
                setState(STATE_NO_CONNECTION);
            } else if (state == STATE_NO_CONNECTION) {
                reload();
            } else if (state == STATE_WIFI_OFF) {
                // Wi-Fi was switched on (WifiSettingsClickListener, or its panel).
                startScan();
            }
        });
    }

    public void setState(int state) {
        this.state = state;
        refreshList();
    }

    /** The list is rebuilt on the UI thread from the state it finds then. */
    public void refreshList() {
        if (adapter == null) {
            return;
        }
        setLoading(true);
        Casa.instance.runOnUiThread(new WifiListUpdater(this));
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitleText(UiUtils.getString(Casa.instance, R.string.rigado_interface_type_wifi));
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back") {
            UiUtils.closePage(Casa.instance, this.parentPopover, this);
        }
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root == null) {
            return;
        }
        RecyclerView list = (RecyclerView) root.findViewById(R.id.gateway_list);
        Map renderers = new LinkedHashMap();
        renderers.put(ListItem.class, SectionHeaderRenderer.class);
        renderers.put(TitledPageItem.class, WiFiRenderer.class);
        renderers.put(ProgressItem.class, ProgressRenderer.class);
        renderers.put(EmptyListItem.class, EmptyListRenderer.class);
        renderers.put(SectionFooter.class, SectionFooterRenderer.class);
        RendererRegistry registry = new RendererRegistry(renderers, null);
        this.adapter = new RawRendererAdapter(registry);
        // onStart lays the page out again; the divider is added once.
        if (list.getItemDecorationCount() == 0) {
            list.addItemDecoration(new DividerDecoration(list.getContext(), 1, registry.getViewType(SectionFooter.class)));
        }
        list.setAdapter(this.adapter);
        refreshList();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        return inflater.inflate(R.layout.rigado_page, container, false);
    }

    /** Told when the phone's connection comes and goes (NetworkStateReceiver). */
    public interface ConnectionCallback {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Watches the phone's connection for the page while it is started: the connectivity broadcast
     * (NetworkStateReceiver) sees the connection come and go, and from Android 7 the default
     * network callback (NetworkStateCallback) sees a network become available at once.
     */
    public static class ConnectivityWatcher implements ConnectionCallback {
        public final NetworkMonitor monitor;
        public NetworkStateReceiver receiver;
        public NetworkStateCallback networkCallback;

        public ConnectivityWatcher(NetworkMonitor monitor) {
            this.monitor = monitor;
        }

        public static void notifyAvailable(ConnectivityWatcher watcher) {
            watcher.onConnected();
        }

        public static void notifyUnavailable(ConnectivityWatcher watcher) {
            watcher.onDisconnected();
        }

        public void start() {
            receiver = new NetworkStateReceiver(this);
            registerReceiver(Casa.instance, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            ConnectivityManager manager = monitor.connectivityManager;
            if (Build.VERSION.SDK_INT >= 24 && manager != null) {
                networkCallback = new NetworkStateCallback(this);
                manager.registerDefaultNetworkCallback(networkCallback);
            }
        }

        public void stop() {
            if (receiver != null) {
                try {
                    Casa.instance.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    Log2.error("unregister connectivity receiver " + e, e);
                }
                receiver = null;
            }
            ConnectivityManager manager = monitor.connectivityManager;
            if (networkCallback != null && manager != null) {
                try {
                    manager.unregisterNetworkCallback(networkCallback);
                } catch (IllegalArgumentException e) {
                    Log2.error("unregister network callback " + e, e);
                }
                networkCallback = null;
            }
        }

        @Override
        public void onConnected() {
            monitor.onConnectionChanged(true);
        }

        @Override
        public void onDisconnected() {
            monitor.onConnectionChanged(false);
        }
    }

    /**
     * A Wi-Fi network waiting to be written to the gateway: WifiRetryTask ticks on timer until the
     * phone is online or retries passes 5, then writes it.
     */
    public static class RetryState {
        public final NetworkMonitor activity;
        public final Timer timer = new Timer("WifiRetry");
        public final Callback callback;
        public int retries;

        public RetryState(NetworkMonitor activity, Callback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * What WifiRetryTask writes (a RigadoPasswordCallback: the Wi-Fi network picked on the page
         * and its password); told when the gateway refuses the password.
         */
        public interface Callback {
            void onWrongPassword();
        }
    }
}
