package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.control.GatewayStatus;
import app.util.Log2;

import veldenia.ambi.ui.Casa;

/**
 * The network without its dedicated gateway was synchronized (DeviceUpdateCallback): the gateway
 * gets its app settings without the network and the gateway list is reloaded (ReloadListener).
 */
public final class ApplyGatewayStatus implements BooleanCallback {
    public final GatewayListFragment page;
    public final GatewayStatus status;

    public ApplyGatewayStatus(GatewayListFragment page, GatewayStatus status) {
        this.page = page;
        this.status = status;
    }

    @Override
    public final void onResult(boolean synced) {
        if (synced) {
            Casa.instance.rigadoConnector.exportAppSettings(status, new ReloadListener(page));
        } else {
            Log2.log(page + " gateway removal not synchronized; the gateway keeps the network");
            page.refreshContent();
        }
    }
}
