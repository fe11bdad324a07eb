package veldenia.ambi.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.gateway.cloud.CloudConnector;
import veldenia.ambi.gateway.cloud.RigadoConnector;
import veldenia.ambi.gateway.hue.HueConnector;
import veldenia.ambi.gcm.Gcm;
import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.core.util.FileProvider;
import veldenia.sylvania.R;

import app.bluetooth.device.BooleanCallback;
import app.cloud.request.RigadoConnectorFactory;
import app.control.AppConfig;
import app.control.Network2;
import app.pages.MainTabsFragment;
import app.pages.NfcSettingsFragment;
import app.pages.Popover;
import app.util.Log2;
import app.util.UiUtils;

import core.app.App;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity. onCreate builds the model root, the connectors and the UI, each observing
 * this activity's lifecycle; the UI then shows the scanner page and navigates from there. Keys,
 * activity results, permission results and new intents are handed on to the UI and the pages.
 */
public class Casa extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /** The running activity; every page and connector reaches the app through it. */
    public static Casa instance;

    /** Request code of the barcode scanner activities (GatewaySetupFragment, BarcodeScanAction). */
    public static final int REQUEST_BARCODE = 10;

    public Domain domain;
    /** The build's brand variant, product and feature switches, made from the domain's. */
    public AppConfig config;
    public CloudConnector cloudConnector;
    public RigadoConnector rigadoConnector;
    public BluetoothConnector bluetoothConnector;
    public HueConnector hueConnector;
    public UI ui;
    public NfcAdapter nfcAdapter;
    public WifiManager wifiManager;
    /** Id of the back camera that the built-in barcode scanner uses; null without one. */
    public String camera;
    /**
     * Set when the activity was recreated from saved state. MainTabsFragment reads and clears it,
     * so only the first layout after a restart sees it.
     */
    public boolean restarted;

    /** Callbacks of requestPermissions/askPermissions waiting for their result, by request code. */
    public final SparseArray<BooleanCallback> permissionCallbacks = new SparseArray<>();
    public int nextPermissionRequest = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so pages restored by super.onCreate already find the activity.
        instance = this;
        restarted = savedInstanceState != null;

        final Lifecycle lifecycle = getLifecycle();
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        camera = findBackCamera();

        // Observers get the lifecycle events in the order they are added here, so the model and
        // the connectors are ready before UI's ON_CREATE registers with the event dispatcher.
        domain = new Domain(lifecycle, this);
        config = new AppConfig(domain.branding, domain.features);
        domain.eventDispatcher = new EventDispatcher(lifecycle, this);
        cloudConnector = new CloudConnector(lifecycle, this, bluetoothAdapter, connectivityManager, domain);
        rigadoConnector = (RigadoConnector) new RigadoConnectorFactory(() -> (App) getApplication(), () -> this,
                () -> connectivityManager, () -> domain).get();
        final Gcm gcm = new Gcm(lifecycle, this, domain, new FileProvider());
        bluetoothConnector = new BluetoothConnector(lifecycle, this, bluetoothAdapter, domain);
        hueConnector = new HueConnector(lifecycle, this, domain);
        ui = new UI(lifecycle, this, getSupportFragmentManager(), getPreferences(Context.MODE_PRIVATE), gcm,
                domain, cloudConnector, bluetoothConnector, hueConnector);
        // After the model, connectors and UI exist: pages restored here (after recreate()) attach to UI.
        super.onCreate(savedInstanceState);
    }

    /**
     * UI registers the activity on the activity's fragment manager in onStart. Root pages have no
     * parent page to listen to, so the change goes to the page now on top of the content, which
     * updates its navigation when it is the top of the stack.
     */
    @Override
    public void onBackStackChanged() {
        final Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof Popover) {
            ((Popover) top).onBackStackChanged();
        }
    }

    /** Keys go to UI.handleBack first; what it leaves goes to the system. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ui != null && ui.handleBack(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results of requests that a page started itself reach that page through super. The barcode
     * request (10) is started on the activity, so its result goes to the callback that the page
     * left on UI before starting it; each callback gets one result and is then cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log2.debug(this + " onActivityResult " + requestCode + " result=" + resultCode + " data=" + data);
        if (requestCode == REQUEST_BARCODE && ui != null) {
            final ActivityResult result = new ActivityResult(resultCode, data);
            if (ui.barcodeCallback != null) {
                final ActivityResultCallback<ActivityResult> callback = ui.barcodeCallback;
                ui.barcodeCallback = null;
                callback.onActivityResult(result);
            }
            if (ui.scanResultListener != null) {
                final ActivityResultCallback<ActivityResult> listener = ui.scanResultListener;
                ui.scanResultListener = null;
                listener.onActivityResult(result);
            }
        }
    }

    /**
     * Asks for permissions and reports true when all of them are granted. Permissions that are
     * already held answer at once without asking.
     */
    public void requestPermissions(BooleanCallback callback, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onResult(true);
            return;
        }
        final int requestCode = nextPermissionRequest++;
        permissionCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /** The same as requestPermissions(callback, permissions). */
    public void askPermissions(BooleanCallback callback, String[] permissions) {
        requestPermissions(callback, permissions);
    }

    /** An empty result (the request was cancelled) counts as denied. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final BooleanCallback callback = permissionCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        permissionCallbacks.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        callback.onResult(granted);
    }

    /**
     * NfcSettingsFragment's foreground dispatch and GcmListenerService bring intents back to the
     * running activity. The intent is kept as the activity's intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log2.debug(this + " onNewIntent " + intent + " nfcPage=" + (ui != null ? ui.nfcPage : null));
        final NfcSettingsFragment page = ui != null ? ui.nfcPage : null;
        final Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (page != null && page.domain != null && messages != null) {
            readNfcTag(page, messages);
        }
    }

    /**
     * A switch or sensor held to the phone while the NFC page is open: its tag carries the same
     * code as its barcode ("PRODUCTIDADDRESSOOBKEY"), which adds it to the page's network. The
     * page closes; when nothing new was added it shows the error first.
     */
    public void readNfcTag(NfcSettingsFragment page, Parcelable[] messages) {
        final Network2 network = page.domain;
        final int before = network.getUnits().size();
        for (Parcelable message : messages) {
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                network.addUnitFromAddress(new String(record.getPayload(), StandardCharsets.UTF_8).trim(), 0, null,
                        network.isDemoNetwork());
            }
        }
        if (network.getUnits().size() > before) {
            UiUtils.closePage(this, page.parentPopover, page);
        } else {
            page.showError(R.string.addUnit_notAdded);
        }
    }

    /** Tablets (smallest width 600 dp and more) show pages side by side, in R.id.split_right. */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A screen that is wider than high. */
    public boolean isWideScreen() {
        final Configuration configuration = getResources().getConfiguration();
        return configuration.screenWidthDp > configuration.screenHeightDp;
    }

    /** The scanner page keeps a bottom padding on screens that are higher than wide. */
    public boolean usesBottomPadding() {
        return !isWideScreen();
    }

    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /** The activity is finishing or already destroyed. */
    public boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    public boolean isShuttingDown() {
        return isClosing();
    }

    /** The activity is being recreated, e.g. after recreate() for a new view mode. */
    public boolean isBusy() {
        return isChangingConfigurations();
    }

    /** Started and not yet stopped. */
    public boolean isRunning() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /** Not visible: not started yet, or stopped. */
    public boolean isHidden() {
        return !isRunning();
    }

    /** Not in the foreground: not resumed yet, or paused. */
    public boolean isPaused() {
        return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /** No network connection, so nothing can reach the cloud. */
    public boolean isOfflineMode() {
        return !cloudConnector.isNetworkConnected();
    }

    /**
     * The device name sent with network tokens and backups: the Bluetooth adapter's name, as in
     * the cloud requests, or "" without an adapter or the permission to read it.
     */
    public String getDeviceName() {
        final BluetoothAdapter adapter = cloudConnector.bluetoothAdapter;
        try {
            final String name = adapter != null ? adapter.getName() : null;
            return name != null ? name : "";
        } catch (SecurityException e) {
            Log2.error("getDeviceName " + e, e);
            return "";
        }
    }

    /** The app's version name, "" when it cannot be read. */
    public String getVersionName() {
        try {
            final String name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** App and device, sent as "clientInfo" with network exports and backups. */
    public JSONObject getClientInfo() {
        final JSONObject info = new JSONObject();
        putClientInfo(info);
        return info;
    }

    /** Adds the device details to the diagnostics that feedback sends. */
    public void addDiagnostics(JSONObject diagnostics) {
        putClientInfo(diagnostics);
        try {
            final Configuration configuration = getResources().getConfiguration();
            diagnostics.put("locale", Locale.getDefault().toString());
            diagnostics.put("screen", configuration.screenWidthDp + "x" + configuration.screenHeightDp);
            diagnostics.put("tablet", isTablet());
            diagnostics.put("bluetooth", cloudConnector.bluetoothAdapter != null && cloudConnector.bluetoothAdapter.isEnabled());
            diagnostics.put("nfc", nfcAdapter != null);
            diagnostics.put("camera", hasCamera());
        } catch (JSONException e) {
            Log2.error("addDiagnostics " + e, e);
        }
    }

    private void putClientInfo(JSONObject info) {
        try {
            info.put("app", getPackageName());
            info.put("version", getVersionName());
            info.put("os", "Android " + Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        } catch (JSONException e) {
            Log2.error("clientInfo " + e, e);
        }
    }

    /**
     * A network's data that the pages show changed (its token, its gateway details): the pages of
     * the top main tabs are set to their network again. Runs on the UI thread.
     */
    public void refreshUi() {
        runOnUiThread(() -> {
            final MainTabsFragment page = ui != null ? ui.getTopPageOrNull() : null;
            if (page != null && !isClosing()) {
                page.notifyPagesUpdated();
            }
        });
    }

    /**
     * After a site is deleted, a current site that is no longer in the domain is cleared and the
     * app starts again from the scanner page, which opens the last network or the network list.
     */
    public void onSiteDeleted() {
        if (domain.currentSite != null && !domain.getSites().contains(domain.currentSite)) {
            ui.setActiveGroup(null);
            ui.returnToSplashScreen(null);
        }
    }

    /** The first back-facing camera, or null when the device has none. */
    private String findBackCamera() {
        final CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            for (String id : manager.getCameraIdList()) {
                final Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    return id;
                }
            }
        } catch (Exception e) {
            Log2.error("findBackCamera " + e, e);
        }
        return null;
    }
}
