package app.pages;

import java.util.TimerTask;

import veldenia.ambi.ui.Casa;

/**
 * Ticks for an ExtendedUpgradePage: each tick runs the page's next step on the UI thread, until
 * the page stops its timer.
 */
public class ExtendedUpgradeTimerTask extends TimerTask {
    public final ExtendedUpgradePage page;

    public ExtendedUpgradeTimerTask(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.timerTask != null) {
            Casa.instance.runOnUiThread(page);
        }
    }
}
