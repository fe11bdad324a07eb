package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.Network2;
import app.control.Unit;

/**
 * Ends removing a gateway unit from the other devices page once its device is disconnected: the
 * unit is disposed, the page takes the network again and its list is rebuilt.
 */
public final class UnitRemovalCallback implements BooleanCallback {
    public final OtherDevicesPage page;
    public final Unit unit;
    public final Network2 network;

    public UnitRemovalCallback(OtherDevicesPage page, Unit unit, Network2 network) {
        this.page = page;
        this.unit = unit;
        this.network = network;
    }

    @Override
    public final void onResult(boolean disconnected) {
        this.unit.dispose();
        this.page.setGateway(this.network);
        this.page.refreshList();
    }
}
