package app.control;

import app.bluetooth.device.BooleanCallback;

import java.util.List;

/**
 * Posted by finishSyncCycle: tells every callback queued for the sync cycle its result, in the
 * order they were queued.
 */
public final class SyncCallbacksRunnable implements Runnable {
    public final List<BooleanCallback> callbacks;
    public final boolean success;

    public SyncCallbacksRunnable(List<BooleanCallback> callbacks, boolean success) {
        this.callbacks = callbacks;
        this.success = success;
    }

    @Override
    public final void run() {
        for (BooleanCallback callback : callbacks) {
            callback.onResult(success);
        }
    }
}
