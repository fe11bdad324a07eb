package app.pages;

import app.control.Network2;

import java.util.List;

/**
 * One step of syncing the network list, on the UI thread: the network that just finished shows as
 * synced again, and the next network of the list is synced.
 */
public final class NetworkUpdateTask implements Runnable {
    public final NetworkListPage page;
    public final Network2 network;
    public final List<Network2> items;

    public NetworkUpdateTask(NetworkListPage page, Network2 network, List<Network2> items) {
        this.page = page;
        this.network = network;
        this.items = items;
    }

    @Override
    public final void run() {
        page.setNetworkSyncing(network, false);
        page.syncNetworks(items);
    }
}
