package app.control;

/**
 * First stage of a sync cycle, run on the handler thread: moves the network from
 * STATE_STARTED to STATE_RESOLVE and lets advanceSync take it from there. A reset that put the
 * state back to none before this ran leaves the network alone.
 */
public final class SyncStartRunnable implements Runnable {
    public final Network2 network;

    public SyncStartRunnable(Network2 network) {
        this.network = network;
    }

    @Override
    public final void run() {
        Network2 network = this.network;
        if (network.syncState != SyncState.STATE_STARTED) {
            return;
        }
        network.syncState = SyncState.STATE_RESOLVE;
        network.advanceSync();
    }
}
