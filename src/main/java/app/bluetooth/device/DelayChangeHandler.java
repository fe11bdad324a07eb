package app.bluetooth.device;

/**
 * Reports a stage of a firmware update to the process's listener; posted to the UI thread.
 */
public final class DelayChangeHandler implements Runnable {
    public final FirmwareUpdateProcess process;
    public final FirmwareUpdateEvent stage;
    public final float progress;

    public DelayChangeHandler(FirmwareUpdateProcess process, FirmwareUpdateEvent stage, float progress) {
        this.process = process;
        this.stage = stage;
        this.progress = progress;
    }

    @Override
    public void run() {
        FirmwareUpdateListener listener = process.pendingStep;
        if (listener != null) {
            listener.onUpdateProgress(stage, progress);
        }
    }
}
