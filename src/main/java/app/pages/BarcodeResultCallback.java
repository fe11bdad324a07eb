package app.pages;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import veldenia.ambi.barcodereader.barcode.GatewayBarcodeActivity;

/**
 * Result of the gateway barcode scan: the code names the gateway, which is then looked up for the
 * network. A cancelled scan changes nothing.
 */
public final class BarcodeResultCallback implements ActivityResultCallback<ActivityResult> {
    public final GatewaySetupFragment page;

    public BarcodeResultCallback(GatewaySetupFragment page) {
        this.page = page;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        String code = result.getResultCode() == Activity.RESULT_OK && data != null
                ? data.getStringExtra(GatewayBarcodeActivity.EXTRA_CODE) : null;
        if (TextUtils.isEmpty(code)) {
            return;
        }
        page.fallbackNetworkName = code.trim();
        page.startGatewaySetup();
    }
}
