package veldenia.ambi.barcodereader.barcode;

/**
 * Barcode scanner of devices with a built-in scan engine (Dolphin), started for request code 10
 * by AddUnitPage when the built-in camera scanner is not used (BarcodeScanAction). It hands back
 * the code as GatewayBarcodeActivity does: RESULT_OK with GatewayBarcodeActivity.EXTRA_CODE.
 */
public class DolphinBarcodeActivity extends GatewayBarcodeActivity {
}
