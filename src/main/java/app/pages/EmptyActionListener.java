package app.pages;

import android.view.View;

/**
 * The button of GatewaySetupFragment's "no gateway" item: it opens the barcode scanner to add a
 * gateway by its code.
 */
public final class EmptyActionListener implements View.OnClickListener {
    public final GatewaySetupFragment page;

    public EmptyActionListener(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onClick(View view) {
        page.openBarcodeScanner();
    }
}
