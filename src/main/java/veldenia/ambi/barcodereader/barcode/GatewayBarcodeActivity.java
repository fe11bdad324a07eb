package veldenia.ambi.barcodereader.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Barcode scanner for the label of a dedicated gateway, started for request code 10
 * (GatewaySetupFragment.openBarcodeScanner). The camera is a device: whatever stands in for it
 * hands the code it read in the extra EXTRA_CODE of the starting intent. The activity returns
 * that code as RESULT_OK with the same extra, or RESULT_CANCELED when it was handed none.
 */
public class GatewayBarcodeActivity extends Activity {
    /** The scanned code, in the starting intent and in the result. */
    public static final String EXTRA_CODE = "barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String code = getIntent().getStringExtra(EXTRA_CODE);
        if (TextUtils.isEmpty(code)) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CODE, code));
        }
        finish();
    }
}
