package app.pages;

import java.util.TimerTask;

import veldenia.ambi.pages.UI;

public class DelayedUiTask extends TimerTask {
    public final UI holder;

    /**
     * Runs on the timer thread. Setting running before posting keeps later ticks from queueing the
     * holder again until the flag is cleared.
     */
    @Override
    public void run() {
        if(holder.timerTask == null || holder.running)
            return;

        holder.running = true;
        holder.activity.runOnUiThread(holder);
    }

    /**
     * Constructor just takes the parent reference.
     * @param holder {@link UI} reference.
     */
    public DelayedUiTask(UI holder) {
        this.holder = holder;
    }
}
