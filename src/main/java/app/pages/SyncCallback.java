package app.pages;

import app.bluetooth.device.BooleanCallback;
import app.util.Log2;

import veldenia.ambi.ui.Casa;

/**
 * Result of saving the network with its new gateway token to the cloud. Once saved, the gateway
 * gets its app settings (network uuid, name, e-mail, key) and its time zone; once the settings
 * are posted, the page looks the gateway up again under the new token. A failed save only redraws the page.
 */
public final class SyncCallback implements BooleanCallback {
    public final GatewaySetupFragment page;

    public SyncCallback(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean ok) {
        GatewaySetupFragment page = this.page;
        if (!ok || page.networkConfig == null) {
            Log2.info(page + " gateway network sync failed");
            page.refreshContent();
            return;
        }
        Casa.instance.rigadoConnector.exportAppSettings(page.networkConfig, new RefreshEventCallback(page));
        page.postTimeConfig(page.networkConfig);
    }
}
