package veldenia.ambi.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.control.FirmwareGrade;
import app.control.Network2;
import app.pages.DevicePage;
import app.pages.MainTabsFragment;
import standin.CloudServer;

/**
 * Starts Casa under Robolectric with Bluetooth on and against the cloud stand-in, lets its timers run
 * and saves what the screen shows.
 */
public final class Launcher {
    public final ActivityController<Casa> controller;
    public final Casa casa;

    /** The cloud stand-in the app's CloudConnector is pointed at. */
    public final CloudServer cloud;

    /** Starts Casa against a new cloud stand-in. */
    public Launcher() throws IOException {
        this(new CloudServer());
    }

    /**
     * Starts Casa against the given cloud stand-in: the connector is configured after Casa's
     * onCreate builds it and before onStart sends the first request.
     */
    public Launcher(CloudServer cloud) {
        // An earlier test's Casa still started keeps UI's timer polling into the shared main looper
        // (and taking the pending push messages): it is stopped first.
        if (latest != null && latest.casa.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            latest.controller.pause().stop();
        }
        latest = this;
        // A start is a new process: statics an earlier start in this JVM left set are cleared.
        veldenia.ambi.pages.UI.previousNetworkName = null;
        app.util.UiUtils.dialogShown = false;
        app.pages.MenuDialog.showing = false;
        this.cloud = cloud;
        bluetoothOn();
        controller = Robolectric.buildActivity(Casa.class).create();
        casa = controller.get();
        casa.cloudConnector.configure(2, cloud.url(), false);
        try {
            casa.rigadoConnector.baseUrl = cloud.rigadoUrl();
        } catch (java.net.MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        controller.start().postCreate(null).resume().visible();
    }

    static Launcher latest;

    /**
     * The start with a saved network: a first launch saves a new network (after {@code prepare}
     * has filled it in), the second launch opens its main tabs, returned running.
     */
    public static Launcher startWithSavedNetwork(Consumer<Network2> prepare) throws Exception {
        Launcher first = new Launcher();
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        prepare.accept(network);
        first.casa.domain.addNetwork(network);
        network.saveToDisk();
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher();
        app.runUntil(30, () -> app.casa.ui.getMainPage() != null);
        app.run(1);
        return app;
    }

    /** Selects the main tab with the given id (6020 Scenes, 6021 More) and lets it open. */
    public MainTabsFragment openTab(int id) throws InterruptedException {
        MainTabsFragment tabs = casa.ui.getMainPage();
        tabs.getNavigationView().setSelectedItemId(id);
        run(1);
        return tabs;
    }

    /** Runs the timers until the condition holds, at most the given seconds; returns the condition. */
    public boolean runUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /** Switches the phone's Bluetooth on and grants the app its Bluetooth permissions. */
    public static BluetoothAdapter bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        return adapter;
    }

    /** The phone's Bluetooth adapter, as Casa's connector holds it. */
    public BluetoothAdapter adapter() {
        return casa.bluetoothConnector.bluetoothAdapter;
    }

    /**
     * From the start with a device advertising: UI's poll opens the found-devices page, whose
     * "Show devices" button opens the nearby-devices page, returned.
     */
    public DevicePage openNearbyDevices() throws InterruptedException {
        run(5);
        casa.ui.deviceFoundPage.getView().findViewById(veldenia.sylvania.R.id.device_found_show).performClick();
        run(2);
        return (DevicePage) casa.getSupportFragmentManager().findFragmentByTag("NearbyDevicesPage");
    }

    /** Lets UI's own timer (a real java.util.Timer) tick for the given seconds, running what it posts. */
    public void run(int seconds) throws InterruptedException {
        runUntil(seconds, () -> false);
    }

    /** Draws the window into target/screenshots/NAME.png. */
    public File screenshot(String name) throws Exception {
        View decor = casa.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
