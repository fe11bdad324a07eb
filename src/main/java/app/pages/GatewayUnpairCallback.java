package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.gateway.hue.HueGateway;

import veldenia.ambi.ui.Casa;

/**
 * "Unpair gateway" on a Hue bridge row, once the admin role of its network was granted: the
 * network forgets the bridge and the row shows it unpaired.
 */
public final class GatewayUnpairCallback implements BooleanCallback {
    public final Network2 network;
    public final GatewayViewHolder item;
    public final HueGateway gateway;

    public GatewayUnpairCallback(Network2 network, GatewayViewHolder item, HueGateway gateway) {
        this.network = network;
        this.item = item;
        this.gateway = gateway;
    }

    @Override
    public final void onResult(boolean granted) {
        if (!granted) {
            return;
        }
        Casa.instance.runOnUiThread(() -> {
            Casa.instance.hueConnector.unpair(gateway);
            item.bind(gateway);
        });
    }
}
