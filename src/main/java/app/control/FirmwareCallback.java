/*
 * Single-method callback that hands a FirmwarePackage to its receiver.
 */
package app.control;

public interface FirmwareCallback {

    void onFirmware(FirmwarePackage firmwarePackage);
}
