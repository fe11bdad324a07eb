package app.control;

import veldenia.sylvania.R;

/**
 * Firmware family of a network and its units. The ordinal is stored as the network's "grade" and
 * sent to the cloud; flag bit 2 of a firmware package gives 0 (regular) or 1 (extended).
 * ExtendedUpgrade asks a firmware update to move a unit from regular to extended firmware.
 */
public enum FirmwareGrade {
    FirmwareGradeRegular,
    FirmwareGradeExtended,
    FirmwareGradeExtendedUpgrade;

    /**
     * Label string of each grade, indexed by ordinal.
     */
    public static final int[] labels = {
        R.string.devices_firmwareRegular,
        R.string.devices_firmwareExtended,
        R.string.devices_firmwareExtended,
    };

    public static final FirmwareGrade[] VALUES = values();

    /**
     * An out-of-range value gives the regular grade.
     */
    public static FirmwareGrade fromValue(int value) {
        if (value >= 0 && value < VALUES.length) {
            return VALUES[value];
        }
        return FirmwareGradeRegular;
    }
}
