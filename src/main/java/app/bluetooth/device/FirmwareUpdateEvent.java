package app.bluetooth.device;

/**
 * Stage of a firmware update, as FirmwareUpdateProcess reports it to its FirmwareUpdateListener.
 * Pages switch on the ordinal, so the order is fixed.
 */
public enum FirmwareUpdateEvent {
    /** The image is being downloaded from the cloud. */
    FirmwareUpdateStageDownloading,
    /** The OTA characteristic is being looked up. */
    FirmwareUpdateStageDiscovering,
    /** Connecting and switching OTA notifications on. */
    FirmwareUpdateStageConnecting,
    /** Blocks are being sent; the progress is the share of blocks sent. */
    FirmwareUpdateStageUploading,
    /** The vendor part of the image is being sent. */
    FirmwareUpdateProgressUploadingVendorFirmware,
    /** Every block was accepted; the device restarts with the new firmware. */
    FirmwareUpdateStageCompleted,
    /** The update failed or was rolled back. */
    FirmwareUpdateStageFailed,
    /** The device checks the image before it restarts. */
    FirmwareUpdateProcessVerifying
}
