/*
 * Binding an item opens the page's barcode scanner; the bound object and view are both ignored.
 */
package app.pages;

import android.view.View;

import app.recycler.ItemBinder;

public final class ViewCallbackListener implements ItemBinder {
    public final GatewaySetupFragment page;

    @Override
    public final void bind(final Object view, final View item) {
        this.page.openBarcodeScanner();
    }

    public ViewCallbackListener(GatewaySetupFragment gatewaySetupFragment) {
        this.page = gatewaySetupFragment;
    }
}
