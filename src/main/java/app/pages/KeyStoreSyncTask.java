/*
 * Runnable that starts synchronizing the updater's device, with a ConnectionListener on the same
 * updater to receive the outcome.
 */
package app.pages;

public final class KeyStoreSyncTask implements Runnable {
    public final NetworkUpdater keyStore;

    @Override
    public final void run() {
        NetworkUpdater networkUpdater = this.keyStore;
        networkUpdater.device.synchronize(new ConnectionListener(networkUpdater));
    }

    public KeyStoreSyncTask(NetworkUpdater keyStore) {
        this.keyStore = keyStore;
    }
}
