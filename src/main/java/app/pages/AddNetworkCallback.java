/*
 * Continues an add-network flow for a fixture setup page. On success it asks the network to check
 * its keys, passing a listener bound to the same page. On failure it only writes a log line.
 */
package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.util.Log2;

public final class AddNetworkCallback implements BooleanCallback {

    public final FixtureSetupPage manager;
    public final Network2 network;

    public AddNetworkCallback(FixtureSetupPage pager, Network2 network) {
        manager = pager;
        this.network = network;
    }

    @Override
    public final void onResult(boolean result) {
        FixtureSetupPage manager = this.manager;
        Network2 network = this.network;
        if (result) {
            network.checkKeys(new AddNetworkListener(manager));
        } else {
            Log2.log("add network failed to get manager access");
        }
    }
}
