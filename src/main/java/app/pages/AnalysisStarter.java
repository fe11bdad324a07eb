/*
 * When the callback fires, its boolean is ignored. A firmware update process is built for the
 * stored device at its current firmware grade, set to analysis only, recorded as the owner page's
 * upgrader and started.
 */
package app.pages;

import app.core.bluetooth.Device;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.FirmwareUpdateProcess;

public final class AnalysisStarter implements BooleanCallback {
    public final NetworkUpgradePage owner;
    public final Device settings;

    public AnalysisStarter(NetworkUpgradePage owner, Device settings) {
        super();
        this.owner = owner;
        this.settings = settings;
    }

    @Override
    public final void onResult(boolean arg1) {
        FirmwareUpdateProcess process = new FirmwareUpdateProcess(settings, null, settings.getFirmwareGrade(), false, false);
        owner.upgrader = process;
        // The owner page is the process's pending step, so the running analysis reports back to
        // that page.
        process.pendingStep = owner;
        process.analysisOnly = true;
        process.start();
    }
}
