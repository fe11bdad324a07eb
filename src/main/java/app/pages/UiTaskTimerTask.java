/*
 * Timer task that, each time it fires on the timer's thread, posts its UiRefreshAction to the UI
 * thread.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import java.util.TimerTask;

public class UiTaskTimerTask extends TimerTask {

    public final UiRefreshAction action;

    public UiTaskTimerTask(UiRefreshAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        UiRefreshAction action = this.action;
        Casa.instance.runOnUiThread(action);
    }

}
