package app.bluetooth.device;

/**
 * Keeps the last stage and progress of a firmware update, for pages that show it later; progress
 * is NaN until the first report.
 */
public class ProgressIndicator implements FirmwareUpdateListener {
    public FirmwareUpdateEvent stage;
    public float progress = Float.NaN;

    @Override
    public void onUpdateProgress(FirmwareUpdateEvent stage, float progress) {
        this.stage = stage;
        this.progress = progress;
    }
}
