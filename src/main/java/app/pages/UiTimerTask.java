/*
 * On each run, posts the upgrade page as a Runnable to the UI thread rather than running it on the
 * timer thread.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import java.util.TimerTask;

public class UiTimerTask extends TimerTask {
    public final NetworkUpgradePage task;

    public UiTimerTask(NetworkUpgradePage upgradePage) {
        super();
        this.task = upgradePage;
    }

    @Override
    public void run() {
        Casa.instance.runOnUiThread(this.task);
    }
}
