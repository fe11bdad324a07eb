/*
 * Timer task that posts the unpair page, itself a Runnable, to the UI thread each time the timer
 * fires.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import java.util.TimerTask;

public class UiTimerTask2 extends TimerTask {
    public final UnpairPage owner;

    @Override
    public void run() {
        Casa.instance.runOnUiThread(owner);
    }

    public UiTimerTask2(UnpairPage owner) {
        this.owner = owner;

    }
}
