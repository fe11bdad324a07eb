package app.pages;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.control.FixtureInfo;
import app.control.Network2;
import app.control.NetworkMode;
import app.core.bluetooth.Device;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pairs devices with a network one after another (network setup, "pairing"). The page offers the
 * nearest unpaired device (strongest signal); the user can identify it, choose its profile, pair
 * it, skip it, or pick another device on the nearby devices page, which hands the choice back
 * through nextDevice and pairNext(true). After each pairing the next nearest device is offered.
 * While the page is shown the device lists are updated every second.
 */
public class PairingPage extends Popover {
    public Network2 network;
    /** The device offered for pairing; null when none is found. */
    public Device device;
    public Device nearestDevice;
    /** The device to offer next: the nearest one, or the one picked on the nearby devices page. */
    public Device nextDevice;
    /** Unpaired devices with a strong signal, strongest first. */
    public final List<Device> nearbyDevices = new ArrayList<>();
    /** The other unpaired devices. */
    public final List<Device> otherDevices = new ArrayList<>();
    /** Devices the user skipped; they are not offered again while the page is open. */
    public final List<Device> skippedDevices = new ArrayList<>();
    /** Profile the device gets when paired; starts as the device's own. */
    public FixtureInfo selectedFixture;
    public int pairedCount;
    public boolean pairing;
    public boolean refreshScheduled;

    public TextView nameText;
    public TextView fixtureText;
    public TextView statusText;
    public ProgressBar progressBar;
    public TextView pairButton;
    public TextView identifyButton;
    public TextView skipButton;
    public TextView otherButton;

    /**
     * The text of a radio mode, as the network page and the mode page show it.
     */
    public static String getModeLabel(Casa casa, NetworkMode mode) {
        if (mode == NetworkMode.NetworkMode1M) {
            return UiUtils.getString(casa, R.string.network_mode1M);
        }
        if (mode == NetworkMode.NetworkMode2M) {
            return UiUtils.getString(casa, R.string.network_mode2M);
        }
        return mode != null ? String.valueOf(mode.value) : "";
    }

    /**
     * Why the device cannot be paired with the network, or null when it can. A device whose
     * firmware does not fit the network (checkFirmware 1) cannot; the reason is shown in an alert
     * (InvalidDeviceRunnable, which needs no page).
     */
    public static String findPairingProblem(Casa casa, Device device, Network2 network) {
        if (device == null || network == null) {
            return null;
        }
        if (device.getCompatibility(network) == 1) {
            String problem = UiUtils.getString(casa, R.string.msg_deviceNotFitForEvolution);
            UiUtils.dialogShown = false;
            new InvalidDeviceRunnable(null).run();
            return problem;
        }
        return null;
    }

    /**
     * Starts a pairing session for the network; a given device is offered first.
     */
    public void setup(Network2 network, Device device) {
        this.network = network;
        this.nextDevice = device;
        this.pairedCount = 0;
        this.skippedDevices.clear();
    }

    /**
     * Sorts the unpaired devices of the connector into nearby (strong signal) and other ones, and
     * finds the nearest.
     */
    public void updateDevices() {
        nearbyDevices.clear();
        otherDevices.clear();
        BluetoothConnector connector = Casa.instance.bluetoothConnector;
        if (connector != null) {
            for (Device candidate : connector.getDevices()) {
                if (candidate.isAssigned() || skippedDevices.contains(candidate)) {
                    continue;
                }
                if (candidate.isStrongSignal()) {
                    nearbyDevices.add(candidate);
                } else {
                    otherDevices.add(candidate);
                }
            }
        }
        // Strongest signal first.
        Collections.sort(nearbyDevices, (a, b) -> Integer.compare(b.getRssi(), a.getRssi()));
        nearestDevice = nearbyDevices.isEmpty() ? null : nearbyDevices.get(0);
    }

    /**
     * Offers the next device: the one picked by the user when chosen, otherwise the nearest. The
     * device offered before is disconnected.
     */
    public void pairNext(boolean chosen) {
        Log2.log(this + " pairNext chosen=" + chosen + " next=" + nextDevice);
        if (!chosen || nextDevice == null) {
            updateDevices();
            nextDevice = nearestDevice;
        }
        Device previous = device;
        device = nextDevice;
        nextDevice = null;
        if (previous != null && previous != device) {
            BluetoothConnector.disconnect(previous, 60, null);
        }
        selectedFixture = device != null ? device.getFixture() : null;
        pairing = false;
        refresh(false);
    }

    /**
     * The periodic update: the lists are updated, a device is offered when none is, and the page
     * is drawn again. The next update follows in a second while the page is shown.
     */
    public void refresh() {
        refreshScheduled = false;
        if (!isResumed()) {
            return;
        }
        if (device == null && !pairing) {
            pairNext(false);
        } else {
            refresh(true);
        }
        scheduleRefresh();
    }

    public final void scheduleRefresh() {
        if (!refreshScheduled) {
            refreshScheduled = true;
            UiUtils.postDelayed(Casa.instance, new DeferredUpdateTask(this), 1000);
        }
    }

    /**
     * Draws the offered device, its profile and the state of the session.
     */
    public void refresh(boolean updateLists) {
        if (updateLists) {
            updateDevices();
        }
        if (nameText == null) {
            return;
        }
        boolean hasDevice = device != null;
        nameText.setText(hasDevice ? device.name() : "");
        fixtureText.setText(selectedFixture != null ? selectedFixture.name : "");
        fixtureText.setVisibility(hasDevice ? View.VISIBLE : View.GONE);
        if (pairing) {
            statusText.setText(R.string.label_pairing);
        } else if (!hasDevice) {
            statusText.setText(R.string.devices_emptyDevicesHelp);
        } else {
            statusText.setText(UiUtils.formatCount(Casa.instance, pairedCount));
        }
        progressBar.setVisibility(pairing ? View.VISIBLE : View.INVISIBLE);
        setEnabled(pairButton, hasDevice && !pairing);
        setEnabled(identifyButton, hasDevice && !pairing);
        setEnabled(skipButton, hasDevice && !pairing);
        setEnabled(otherButton, !pairing);
    }

    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0F : 0.5F);
    }

    /**
     * Pairing went through: the count goes up and the next device is offered.
     */
    public void onPairingSucceeded() {
        pairedCount++;
        pairing = false;
        if (network != null) {
            network.notifyChanged();
        }
        pairNext(false);
    }

    public void showError(int messageId) {
        pairing = false;
        refresh(false);
        UiUtils.dialogShown = false;
        UiUtils.showAlert(Casa.instance, "PairingError", messageId, R.string.btn_ok, null, -1, null);
    }

    public final void startPairing() {
        if (device == null || pairing) {
            return;
        }
        pairing = true;
        refresh(false);
        BluetoothConnector.pair(device, network, null, false,
                ok -> Casa.instance.runOnUiThread(new PairingResultTask(this, ok)));
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        LinearLayout page = new LinearLayout(Casa.instance);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        scrollView.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        nameText = createText(20.0F, R.color.tableText);
        page.addView(nameText);
        fixtureText = createText(16.0F, R.color.highlightColor);
        fixtureText.setOnClickListener(this);
        page.addView(fixtureText);
        statusText = createText(14.0F, R.color.listtext);
        page.addView(statusText);
        progressBar = new ProgressBar(Casa.instance);
        progressBar.setVisibility(View.INVISIBLE);
        page.addView(progressBar);
        pairButton = createButton(UiUtils.formatString(Casa.instance, R.string.btn_pairTo, network != null ? network.name : ""));
        page.addView(pairButton);
        identifyButton = createButton(UiUtils.getString(Casa.instance, R.string.btn_identifyDevice));
        page.addView(identifyButton);
        skipButton = createButton(UiUtils.getString(Casa.instance, R.string.btn_skip));
        page.addView(skipButton);
        otherButton = createButton(UiUtils.getString(Casa.instance, R.string.pairing_select_title));
        page.addView(otherButton);
        return scrollView;
    }

    public final TextView createText(float sizeSp, int colorId) {
        TextView text = new TextView(Casa.instance);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(UiUtils.getColor(Casa.instance, colorId));
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = Math.round(8.0F * Casa.instance.getResources().getDisplayMetrics().density);
        text.setPadding(0, padding, 0, padding);
        return text;
    }

    public final TextView createButton(String label) {
        TextView button = createText(18.0F, R.color.highlightColor);
        button.setText(label);
        button.setBackgroundResource(R.drawable.row_background);
        button.setOnClickListener(this);
        return button;
    }

    /** The periodic update runs while the page is shown (resumed). */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page ends the offer: the device is disconnected again.
        if (device != null && !pairing) {
            BluetoothConnector.disconnect(device, 60, null);
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.label_pairing);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view == pairButton && device != null) {
            DevicePage.showTrustWarning(Casa.instance, device, confirmed -> {
                if (confirmed) {
                    startPairing();
                }
            }, network);
        } else if (view == identifyButton && device != null) {
            BluetoothConnector.identify(device, 60, new BluetoothDisconnectCallback(this));
        } else if (view == skipButton && device != null) {
            skippedDevices.add(device);
            pairNext(false);
        } else if (view == otherButton) {
            Popover popover = Popover.newPopover(DevicePage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "DevicePage", true, true);
            ((DevicePage) popover).setPairingTarget(network, this);
        } else if (view == fixtureText && device != null && device.getFixture() != null) {
            Popover popover = Popover.newPopover(AppearancePage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "AppearanceSelectionPage", true, true);
            ((AppearancePage) popover).setItems(selectedFixture, R.string.fixture_selectProfile,
                    device.getFixture().getVariantIds(), new FixtureSelectCallback(this), true);
        }
    }
}
