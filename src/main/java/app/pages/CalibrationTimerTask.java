package app.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Ticks of a beacon calibration: each tick checks the collected signal samples of
 * BeaconSetupPage on the UI thread.
 */
public class CalibrationTimerTask extends TimerTask {
    public final BeaconSetupPage page;

    public CalibrationTimerTask(BeaconSetupPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.timerTask != null) {
            Casa.instance.runOnUiThread(page::sampleCalibration);
        }
    }
}
