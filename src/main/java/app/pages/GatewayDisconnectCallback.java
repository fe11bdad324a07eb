package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.control.Unit;

/**
 * The controller gateway was disconnected (GatewayToggleListener): the unit leaves the network,
 * the list shows the network again and is rebuilt.
 */
public final class GatewayDisconnectCallback implements BooleanCallback {
    public final GatewayListFragment2 page;
    public final Unit unit;
    public final Network2 network;

    public GatewayDisconnectCallback(GatewayListFragment2 page, Unit unit, Network2 network) {
        this.page = page;
        this.unit = unit;
        this.network = network;
    }

    @Override
    public final void onResult(boolean disconnected) {
        unit.dispose();
        page.setDomain(network);
        // The progress row shown while disconnecting gives way to the list again.
        page.pageIndex = 1;
        page.refreshContent();
    }
}
