/*
 * Starts beacon calibration when the dialog button is clicked. The page goes back to calibration
 * step 0, command 15 is sent to the unit, and a progress text shows on the dimmer. The Bluetooth
 * connector is then pointed at the unit's device to collect RSSI samples. A CalibrationTimerTask
 * runs at once and then every 500 ms.
 */
package app.pages;

import android.content.DialogInterface;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.core.bluetooth.Device;
import app.control.Unit;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Timer;

public final class BeaconCalibrationClickListener implements DialogInterface.OnClickListener {
    public final BeaconSetupPage page;

    public BeaconCalibrationClickListener(BeaconSetupPage calibrationPage) {
        this.page = calibrationPage;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BeaconSetupPage page = this.page;
        page.calibrationStep = 0;
        page.updateView();
        Unit unit = page.unit;
        unit.sendCommand(15, false);
        Casa.instance.ui.getDimmer().showText(
                UiUtils.getString(Casa.instance, R.string.beacon_calibrationInProgress), 0.0F);
        BluetoothConnector connector = Casa.instance.bluetoothConnector;
        Device device = page.unit.getDevice();
        // A fresh list drops samples left over from an earlier run.
        connector.rssiSamples = new ArrayList<>();
        connector.targetDevice = device;
        // Only one timer is created per page, so clicking again while it exists schedules no
        // second task.
        if (page.timer == null) {
            page.timer = new Timer();
            CalibrationTimerTask task = new CalibrationTimerTask(page);
            page.timerTask = task;
            page.timer.schedule(task, 0L, 500L);
        }
    }
}
