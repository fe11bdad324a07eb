package app.pages;

import veldenia.ambi.pages.UI;

import java.util.TimerTask;

/**
 * Timer task that repeats the device scan: each run collects the devices that the Bluetooth
 * connector found, on the UI thread. UI cancels it in onStop.
 */
public class ScanScheduler extends TimerTask {
    public final UI ui;

    public ScanScheduler(UI ui) {
        this.ui = ui;
    }

    @Override
    public void run() {
        // Runs on the timer's thread; the scan results are handled on the UI thread.
        ui.activity.runOnUiThread(ui::collectDevices);
    }
}
