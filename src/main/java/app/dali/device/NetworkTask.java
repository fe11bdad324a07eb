package app.dali.device;

import app.control.AppHandlers;
import app.control.Network2;
import app.util.Log2;

/**
 * A background job of a network. Jobs are stepped one at a time by the network's
 * NetworkTaskScheduler; the scheduler itself is the network's refresh timer and steps itself
 * once a second from runAt on, on the app's handler thread.
 * State 1 is idle and 2 running; a subclass may use other values while it waits. A job that ends
 * goes back to idle and is due again one interval later.
 */
public abstract class NetworkTask implements Runnable {
    public final Network2 network;
    public int state = 1;
    /** Set by a running job to show it is still working; the scheduler clears it to check. */
    public int activeFlag;
    public long interval;
    /** When the job is next due, 0 when it is not scheduled. */
    public long nextRunTime;
    /** For the timer: the time of the first step, 0 while the task is no timer. */
    public long runAt;
    public boolean cancelled;

    public NetworkTask(Network2 network) {
        this.network = network;
        // The first tick looks at runAt a second later; by then a timer has it set.
        AppHandlers.handler.postDelayed(this, 1000L);
    }

    /**
     * Runs the job every interval ms, the first time delay ms from now.
     */
    public void schedule(long interval, long delay) {
        this.interval = interval;
        this.nextRunTime = System.currentTimeMillis() + delay;
    }

    public void start() {
        state = 2;
        activeFlag = 1;
        Log2.debug(this + " start");
    }

    /**
     * One step of the running job; it calls finish() when it is done.
     */
    public abstract void step();

    /**
     * The run is over: back to idle, due again one interval from now.
     */
    public void finish() {
        state = 1;
        activeFlag = 0;
        nextRunTime = interval > 0 ? System.currentTimeMillis() + interval : 0L;
    }

    /**
     * Ends the current run early; the job stays scheduled.
     */
    public void stop() {
        finish();
    }

    /**
     * Stops the job for good, and its timer ticks with it.
     */
    public void cancel() {
        cancelled = true;
        AppHandlers.handler.removeCallbacks(this);
        stop();
    }

    /**
     * Timer tick: steps the task once runAt has come, then ticks again a second later. A task
     * without runAt is no timer and ticks no more.
     */
    @Override
    public void run() {
        if (cancelled || runAt <= 0L) {
            return;
        }
        if (System.currentTimeMillis() >= runAt) {
            try {
                step();
            } catch (RuntimeException e) {
                Log2.error(this + " step failed: " + e, e);
            }
        }
        if (!cancelled) {
            AppHandlers.handler.postDelayed(this, 1000L);
        }
    }
}
