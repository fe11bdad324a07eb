package app.pages;

import app.control.KeyList;

/**
 * Posted once the changes were handed to the network. A key list that is being committed (the
 * network's keyStorePending) is committed now and ends the update through its commit callback
 * (KeyStoreSyncCallback); without one the update is through now. An update already ended (its
 * dialog closed, e.g. cancelled) is left alone.
 */
public final class UpdateCompleteTask implements Runnable {
    public final NetworkUpdater updater;

    public UpdateCompleteTask(NetworkUpdater updater) {
        this.updater = updater;
    }

    @Override
    public final void run() {
        NetworkUpdater updater = this.updater;
        if (updater.updateDialog == null) {
            return;
        }
        KeyList keys = updater.scanResult;
        if (keys == null || !keys.active) {
            updater.onSucceeded();
        } else {
            keys.commit();
        }
    }
}
