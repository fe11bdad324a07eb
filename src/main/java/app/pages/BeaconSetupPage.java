package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.control.Beacon;
import app.control.BitmapSource;
import app.control.Network2;
import app.control.Scene;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Beacon settings of a network (network setup) or of one lamp (lamp page): whether the beacon is
 * on and the scene it triggers (layout parameter_list with a switch_item and a setting_item).
 * Changes are stored at once, on the unit or in the network's settings. For a lamp the page also
 * calibrates the beacon: BeaconCalibrationClickListener starts sampling the lamp's signal strength
 * and CalibrationTimerTask averages the samples (calibrationStep 0 sampling, 1 done).
 */
public class BeaconSetupPage extends Popover implements CompoundButton.OnCheckedChangeListener, ListCallback {
    /** Number of signal samples averaged for a calibration; at 500 ms each about five seconds. */
    public static final int CALIBRATION_SAMPLES = 10;

    public Network2 network;
    /** The lamp whose beacon is set, null for the network's. */
    public Unit unit;
    /** The settings being edited: the unit's, or the network's. */
    public Beacon beacon;
    public int calibrationStep;
    /** Average signal strength of the last calibration, 0 before one. */
    public int calibratedRssi;
    public Timer timer;
    public TimerTask timerTask;
    public ViewGroup listView;

    public void configure(Network2 network, Unit unit) {
        this.network = network;
        this.unit = unit;
        Beacon current = unit != null ? unit.beacon : network.getSettings().beacon;
        beacon = new Beacon();
        if (current != null) {
            beacon.enabled = current.enabled;
            beacon.sceneId = current.sceneId;
            beacon.scene = current.scene;
        }
        updateView();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        View root = inflater.inflate(R.layout.parameter_list, container, false);
        listView = root.findViewById(R.id.parameter_list);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        }
        updateView();
    }

    /** Rebuilds the rows from the settings. */
    public void updateView() {
        if (listView == null || beacon == null) {
            return;
        }
        LayoutInflater inflater = Casa.instance.getLayoutInflater();
        listView.removeAllViews();
        View enabledRow = inflater.inflate(R.layout.switch_item, listView, false);
        ((TextView) enabledRow.findViewById(R.id.switch_label)).setText(R.string.label_beacon);
        ToggleButton toggle = enabledRow.findViewById(R.id.switch_button);
        toggle.setChecked(beacon.enabled);
        toggle.setOnCheckedChangeListener(this);
        listView.addView(enabledRow);

        View sceneRow = inflater.inflate(R.layout.setting_item, listView, false);
        sceneRow.setId(R.string.beacon_scene);
        ((TextView) sceneRow.findViewById(R.id.setting_label)).setText(R.string.beacon_scene);
        ((TextView) sceneRow.findViewById(R.id.setting_value)).setText(beacon.scene != null ? beacon.scene.name : "-");
        sceneRow.setOnClickListener(this);
        sceneRow.setAlpha(beacon.enabled ? 1.0f : 0.5f);
        listView.addView(sceneRow);

        if (unit != null) {
            View calibrationRow = inflater.inflate(R.layout.setting_item, listView, false);
            calibrationRow.setId(R.string.beacon_calibrate);
            ((TextView) calibrationRow.findViewById(R.id.setting_label)).setText(R.string.beacon_calibrate);
            String value = calibrationStep == 0 && timer != null
                    ? UiUtils.getString(Casa.instance, R.string.beacon_calibrationInProgress)
                    : calibratedRssi != 0 ? calibratedRssi + " dBm" : "";
            ((TextView) calibrationRow.findViewById(R.id.setting_value)).setText(value);
            calibrationRow.setOnClickListener(this);
            listView.addView(calibrationRow);
        }
    }

    /** Stores the edited settings on the unit or in the network's settings. */
    public final void save() {
        Beacon copy = new Beacon();
        copy.enabled = beacon.enabled;
        copy.sceneId = beacon.sceneId;
        copy.scene = beacon.scene;
        if (unit != null) {
            unit.setBeacon(copy);
        } else if (network != null) {
            network.getSettings().beacon = copy;
            network.getSettings().revision++;
            network.notifyChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (beacon.enabled != isChecked) {
            beacon.enabled = isChecked;
            save();
            updateView();
        }
    }

    /** The scene picked for the beacon; an empty pick clears it. */
    @Override
    public void onSelected(List<? extends BitmapSource> selected) {
        Object first = selected == null || selected.isEmpty() ? null : selected.get(0);
        beacon.scene = first instanceof Scene ? (Scene) first : null;
        beacon.sceneId = beacon.scene != null ? beacon.scene.sceneId : 0;
        save();
        updateView();
    }

    /**
     * One timer tick of a calibration, on the UI thread: with enough samples the average is the
     * calibration result and sampling stops.
     */
    public void sampleCalibration() {
        BluetoothConnector connector = Casa.instance.bluetoothConnector;
        List<Integer> samples = connector != null ? connector.rssiSamples : null;
        if (samples == null || samples.size() < CALIBRATION_SAMPLES) {
            return;
        }
        int sum = 0;
        for (int rssi : samples) {
            sum += rssi;
        }
        calibratedRssi = Math.round(sum / (float) samples.size());
        Log2.debug(this + " calibrated " + calibratedRssi + " dBm from " + samples.size() + " samples");
        connector.rssiSamples = null;
        connector.targetDevice = null;
        stopCalibration();
        calibrationStep = 1;
        updateView();
    }

    public final void stopCalibration() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCalibration();
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.label_beacon);
                Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", back, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getId() == R.string.beacon_scene && beacon.enabled && network != null) {
            Popover popover = Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "BeaconSceneSelectPage", true, true);
            List<BitmapSource> selection = new ArrayList<>();
            if (beacon.scene != null) {
                selection.add(beacon.scene);
            }
            ((ScenePickerPage) popover).setScenes(network.getRegularScenes(), selection, 1, false, false, this);
        } else if (view.getId() == R.string.beacon_calibrate && unit != null) {
            UiUtils.showAlert(Casa.instance, "BeaconCalibration", R.string.beacon_calibrate, R.string.beacon_calibrateInfo,
                    R.string.btn_ok, new BeaconCalibrationClickListener(this), R.string.btn_cancel, null);
        }
    }
}
