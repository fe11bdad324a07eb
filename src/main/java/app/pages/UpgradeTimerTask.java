/*
 * A timer task for DevicePage: on each tick it posts the page, a Runnable, to the UI thread when a
 * refreshTask exists and no refresh is running. It sets refreshRunning first, so ticks skip while
 * it stays true.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import java.util.Objects;
import java.util.TimerTask;

public class UpgradeTimerTask extends TimerTask {
    public final DevicePage outer;

    public UpgradeTimerTask(DevicePage owner) {
        super();
        outer = owner;
    }

    @Override
    public void run() {
        if (outer.refreshTask != null && !outer.refreshRunning) {
            outer.refreshRunning = true;
            Objects.requireNonNull(outer);
            // Refresh the view from UI thread
            Casa.instance.runOnUiThread(outer);
        }
    }
}
