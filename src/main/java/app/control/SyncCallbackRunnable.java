package app.control;

import app.bluetooth.device.BooleanCallback;

/**
 * Posted by synchronize for networks that do not sync with the cloud (private, demo, or a
 * read-only domain): there is nothing to send, so the callback hears true.
 */
public final class SyncCallbackRunnable implements Runnable {
    public final BooleanCallback callback;

    public SyncCallbackRunnable(BooleanCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.onResult(true);
    }
}
