package app.bluetooth.device;

/**
 * Next step of a firmware update after the device accepted the announce or a block: while blocks
 * remain, the progress is reported and the current block is sent (SendBlockTask, 20 s timeout);
 * after the last one the update is complete and the device restarts with the new image.
 */
public final class IntervalChangeHandler implements Runnable {
    public final FirmwareUpdateProcess process;
    public final DeviceAction action;

    public IntervalChangeHandler(FirmwareUpdateProcess process, DeviceAction action) {
        this.process = process;
        this.action = action;
    }

    @Override
    public void run() {
        FirmwareUpdateProcess process = this.process;
        if (!process.active) {
            return;
        }
        BtDevice device = action.device;
        if (process.block == null) {
            process.started = true;
            process.completed = true;
            process.active = false;
            device.updateState = 0;
            process.notifyProgress(process.analysisOnly ? FirmwareUpdateEvent.FirmwareUpdateProcessVerifying
                    : FirmwareUpdateEvent.FirmwareUpdateStageCompleted, 1f);
            return;
        }
        // A resent block is read again from its start.
        process.block.position = 0;
        int count = process.firmware.blockCount;
        float progress = count > 0 ? process.blockIndex / (float) count : 0f;
        device.updateState = Math.max(1, Math.round(progress * 100));
        process.notifyProgress(process.vendor ? FirmwareUpdateEvent.FirmwareUpdateProgressUploadingVendorFirmware
                : FirmwareUpdateEvent.FirmwareUpdateStageUploading, progress);
        SendBlockTask send = new SendBlockTask(process, device);
        send.characteristic = action.characteristic;
        send.extra = action.extra;
        send.timeoutMillis = 20000L;
        process.task = send;
        device.enqueueAction(send);
    }
}
