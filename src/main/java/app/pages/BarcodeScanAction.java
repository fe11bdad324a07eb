/*
 * Starts a unit scan for the add-unit page after a yes/no result; a false result does nothing. If
 * a camera is present and no external scanner is configured, the NFC page opens for the page's
 * network. Otherwise a ScanResultHandler is set as the UI's scan result listener before the
 * barcode activity starts.
 */
package app.pages;

import android.content.Intent;

import veldenia.ambi.barcodereader.barcode.DolphinBarcodeActivity;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;

public final class BarcodeScanAction implements BooleanCallback {
    public final AddUnitPage page;
    public final boolean forceReload;

    public BarcodeScanAction(AddUnitPage addUnitPage, boolean forceReload) {
        this.page = addUnitPage;
        this.forceReload = forceReload;
    }

    @Override
    public final void onResult(boolean result) {
        AddUnitPage page = this.page;
        boolean forceReload = this.forceReload;
        if (result) {
            Casa casa = Casa.instance;
            if (casa.camera != null && !casa.domain.useExternalScanner) {
                casa.ui.openNfcPage(page.network, null, page.parentPopover, forceReload);
            } else {
                UI ui = casa.ui;
                ScanResultHandler handler = new ScanResultHandler(page, forceReload);
                ui.scanResultListener = handler;
                Intent intent = new Intent(ui.activity, DolphinBarcodeActivity.class);
                // Request code 10 returns with the activity result, so the handler has to be
                // registered before this call.
                ui.activity.startActivityForResult(intent, 10);
            }
        }
    }
}
