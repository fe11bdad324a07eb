package app.bluetooth.device;

import app.control.FirmwareCallback;
import app.control.FirmwarePackage;

/**
 * Takes the image the domain holds or fetched for a firmware update; none fails the update.
 */
public final class SceneSelectionListener implements FirmwareCallback {
    public final FirmwareUpdateProcess process;

    public SceneSelectionListener(FirmwareUpdateProcess process) {
        this.process = process;
    }

    @Override
    public void onFirmware(FirmwarePackage firmwarePackage) {
        if (firmwarePackage != null) {
            process.begin(firmwarePackage);
        } else {
            process.fail(process.task);
        }
    }
}
