package app.pages;

import app.bluetooth.device.BooleanCallback;

/**
 * After the admin role check of a queued pairing: with the role the device is connected and
 * paired; without it the task ends and the queue moves on.
 */
public final class PairRoleCallback implements BooleanCallback {
    public final DevicePage.PairTask task;

    public PairRoleCallback(DevicePage.PairTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(boolean granted) {
        DevicePage.PairTask task = this.task;
        if (granted) {
            task.connectAndPair();
            return;
        }
        task.item.release();
        if (task.callback != null) {
            task.callback.run();
        }
    }
}
