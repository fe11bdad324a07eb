/*
 * Cloud result callback for a network page that acts only on ResultOk: it applies the page's
 * fields, clears the key list and the network's session, id, token and gateway name, resets image
 * ids, notifies listeners, sets the page's network type and lets the page finish with
 * onNetworkCreated. Any other result code does nothing.
 */
package app.pages;

import app.control.BitmapSource2;
import app.control.KeyList;
import app.control.Network2;
import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import java.util.Iterator;
import java.util.Objects;

public final class SyncResultListener implements ResultCallback {
    public final NetworkPage page;

    public SyncResultListener(NetworkPage networkPage) {
        this.page = networkPage;
    }

    @Override
    public final void onResult(ResultCode resultCode, Object obj) {
        NetworkPage networkPage = this.page;
        Objects.requireNonNull(networkPage);
        if (resultCode == ResultCode.ResultOk) {
            networkPage.applyFieldsToNetwork();
            KeyList keyList = networkPage.keyList;
            if (keyList != null) {
                keyList.clear();
            }
            Network2 network = networkPage.network;
            network.session = null;
            network.networkId = null;
            network.token = null;
            network.gatewayName = null;
            Iterator it = network.getImages().iterator();
            while (it.hasNext()) {
                BitmapSource2 bitmapSource2 = (BitmapSource2) it.next();
                // Each image id becomes its index as text, so index 3 gives "3".
                bitmapSource2.imageId = String.valueOf(bitmapSource2.index);
            }
            network.markChanged();
            // After the network is marked changed, event 29 is dispatched with the network itself
            // as argument.
            network.dispatch(29, network);
            // The type is set after the reset and before onNetworkCreated, so the page's handler
            // sees the cleared network with its chosen type.
            networkPage.network.setNetworkType(networkPage.networkType);
            networkPage.onNetworkCreated();
        }
    }
}
