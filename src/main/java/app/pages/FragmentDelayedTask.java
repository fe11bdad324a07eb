package app.pages;

import app.bluetooth.device.BooleanCallback;

/**
 * A job a page runs later, telling listener how it went. A failed run is ended on the UI thread
 * by FinishCallbackTask: the listener hears false, then finish drops the job.
 */
public class FragmentDelayedTask {
    public BooleanCallback listener;
    public boolean finished;

    /** Ends the job; the listener is not told again. */
    public void finish() {
        finished = true;
        listener = null;
    }
}
