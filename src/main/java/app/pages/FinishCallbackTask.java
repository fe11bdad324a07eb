/*
 * Runnable that acts only on failure: it reports false to the FragmentDelayedTask's listener, if
 * one is set, and then finishes it.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;

public final class FinishCallbackTask implements Runnable {

    public final FragmentDelayedTask callback;
    public final boolean success;

    public FinishCallbackTask(FragmentDelayedTask callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public final void run() {
        if (!success) {
            BooleanCallback listener = callback.listener;
            if (listener != null) {
                listener.onResult(false);
            }
            // finish runs even when there is no listener; a success result skips both steps.
            callback.finish();
        }
    }

}
