package app.pages;

import android.content.DialogInterface;

import app.dali.device.DaliBus;
import app.dali.device.MemoryReadController;

/**
 * OK of the "full DALI scan" question of the DALI device page: the running read is stopped and a
 * new pass over all 64 addresses starts, reading every device's memory banks. The scan keeps
 * running when the details view is closed (scanRunning).
 */
public final class ScanConfirmListener implements DialogInterface.OnClickListener {
    public final DaliDevicePage page;

    public ScanConfirmListener(DaliDevicePage page) {
        this.page = page;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DaliDevicePage page = this.page;
        MemoryReadController scanner = page.scanner;
        DaliBus bus = page.unit != null ? page.unit.getDaliDevice() : null;
        if (scanner == null || bus == null || !bus.isOnline()) {
            return;
        }
        scanner.abort();
        scanner.addressLimit = 63;
        // A first pass: onSessionDone runs one follow-up pass up to the last address found.
        scanner.ioActive = true;
        page.scanRunning = true;
        page.setSyncing(true);
        scanner.start(bus);
    }
}
