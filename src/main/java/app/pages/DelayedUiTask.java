package app.pages;

import java.util.TimerTask;

public class DelayedUiTask extends TimerTask {
    public final DelayedTaskHolder holder;

    /**
     * Runs on the timer thread. Setting running before posting keeps later ticks from queueing the
     * holder again until the flag is cleared.
     */
    @Override
    public void run() {
        if(holder.task == null || holder.running)
            return;

        holder.running = true;
        holder.getActivity().runOnUiThread(holder);
    }

    /**
     * Constructor just takes the parent reference.
     * @param holder {@link DelayedTaskHolder} reference.
     */
    public DelayedUiTask(DelayedTaskHolder holder) {
        this.holder = holder;
    }
}
