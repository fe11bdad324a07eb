package app.bluetooth.device;

/**
 * Follows a firmware update. FirmwareUpdateProcess calls it on the UI thread.
 */
public interface FirmwareUpdateListener {
    /**
     * @param progress 0 to 1 within the stage
     */
    void onUpdateProgress(FirmwareUpdateEvent stage, float progress);
}
