/*
 * Boolean callback for the extended upgrade page: true starts an extended-grade firmware update on
 * the page's pairing unit, false clears that pairing unit.
 */
package app.pages;

import app.control.FirmwareGrade;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.FirmwareUpdateProcess;

public final class FirmwareUpdateCallback implements BooleanCallback {
    public final ExtendedUpgradePage page;

    public FirmwareUpdateCallback(ExtendedUpgradePage extendedUpgradePage) {
        this.page = extendedUpgradePage;
    }

    @Override
    public final void onResult(boolean result) {
        ExtendedUpgradePage extendedUpgradePage = this.page;
        if (result) {
            FirmwareUpdateProcess firmwareUpdateProcess = new FirmwareUpdateProcess(extendedUpgradePage.pairingUnit, null, FirmwareGrade.FirmwareGradeExtended, false, false);
            extendedUpgradePage.firmwareUpdate = firmwareUpdateProcess;
            // The page keeps the process and becomes its pendingStep before start is called, so
            // both links are in place when the process begins.
            firmwareUpdateProcess.pendingStep = extendedUpgradePage;
            firmwareUpdateProcess.start();
            return;
        }
        // On false no process is created.
        extendedUpgradePage.pairingUnit = null;
    }
}
