package app.control;

import veldenia.ambi.model.Domain;

import app.util.Log2;

/**
 * Told by Domain.loadFirmware when the firmware package of a grade has been loaded again after the
 * cloud init reported a new version (CloudInitCallback). The domain keeps the package; its
 * listeners are told the firmware information changed (36, as after the init) so pages showing
 * the available version refresh. A null package means the load failed and changes nothing.
 */
public final class FirmwareLoadCallback implements FirmwareCallback {
    public final Domain domain;
    public final FirmwareGrade grade;

    public FirmwareLoadCallback(Domain domain, FirmwareGrade grade) {
        this.domain = domain;
        this.grade = grade;
    }

    @Override
    public final void onFirmware(FirmwarePackage firmwarePackage) {
        if (firmwarePackage == null) {
            Log2.info("loadFirmware " + grade + " failed");
            return;
        }
        Log2.info("loadFirmware " + grade + " version " + firmwarePackage.version);
        domain.dispatch(36, domain);
    }
}
