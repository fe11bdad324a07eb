package app.pages;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import veldenia.ambi.barcodereader.barcode.GatewayBarcodeActivity;

/**
 * Result of the Dolphin barcode scan that BarcodeScanAction starts for AddUnitPage: the code read
 * is added to the page's network. A cancelled scan adds nothing. With forceReload the page's list
 * is built again afterwards.
 */
public final class ScanResultHandler implements ActivityResultCallback<ActivityResult> {
    public final AddUnitPage page;
    public final boolean forceReload;

    public ScanResultHandler(AddUnitPage page, boolean forceReload) {
        this.page = page;
        this.forceReload = forceReload;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        String code = result.getResultCode() == Activity.RESULT_OK && data != null
                ? data.getStringExtra(GatewayBarcodeActivity.EXTRA_CODE) : null;
        if (TextUtils.isEmpty(code)) {
            return;
        }
        page.addUnit(code);
        if (forceReload) {
            page.refreshList();
        }
    }
}
