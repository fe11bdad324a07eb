package app.bluetooth.device;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;
import app.control.FirmwarePackage;
import app.util.Log2;

/**
 * Takes the image the cloud sent for a firmware update: a package that passes its checksum
 * starts the transfer, anything else fails the update.
 */
public final class FirmwareDownloadCallback implements ResultCallback {
    public final FirmwareUpdateProcess process;

    public FirmwareDownloadCallback(FirmwareUpdateProcess process) {
        this.process = process;
    }

    @Override
    public void onResult(ResultCode code, Object result) {
        FirmwarePackage firmware = null;
        if (code == ResultCode.ResultOk && result instanceof byte[]) {
            firmware = new FirmwarePackage((byte[]) result);
        }
        if (firmware != null && firmware.passed && firmware.blocks != null && !firmware.blocks.isEmpty()) {
            process.begin(firmware);
        } else {
            Log2.debug(process + "download failed " + code);
            process.fail(process.task);
        }
    }
}
