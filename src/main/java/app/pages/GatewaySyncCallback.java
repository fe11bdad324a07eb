package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.GatewayStatus;
import app.util.Log2;

import veldenia.ambi.ui.Casa;

/**
 * The network without its dedicated gateway was synchronized (NetworkResultListener): the gateway
 * gets its app settings without the network, so it stops serving it.
 */
public final class GatewaySyncCallback implements BooleanCallback {
    public final GatewaySelectionPage screen;
    public final GatewayStatus status;

    public GatewaySyncCallback(GatewaySelectionPage screen, GatewayStatus status) {
        this.screen = screen;
        this.status = status;
    }

    @Override
    public final void onResult(boolean synced) {
        if (synced) {
            Casa.instance.rigadoConnector.exportAppSettings(status, IgnoreResultListener.INSTANCE);
        } else {
            Log2.log(screen + " gateway removal not synchronized; the gateway keeps the network");
        }
    }
}
