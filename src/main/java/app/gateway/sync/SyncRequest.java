package app.gateway.sync;

import app.control.Network2;

/**
 * Queued on a restored network's controller (LoadResultRunnable) when the snapshot held a
 * Bluetooth or Hue gateway: once the controller is enabled, the network is synchronized, so the
 * restored state is sent out.
 */
public final class SyncRequest implements Runnable {
    public final Network2 network;

    public SyncRequest(Network2 network) {
        this.network = network;
    }

    @Override
    public final void run() {
        network.synchronize(null);
    }
}
