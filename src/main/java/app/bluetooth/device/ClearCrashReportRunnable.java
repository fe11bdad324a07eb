/*
 * When run, logs the request and queues a ClearCrashReportTask on the device, with the stored
 * callback and a 15000 ms timeout.
 */
package app.bluetooth.device;

import app.util.Log2;

public final class ClearCrashReportRunnable implements Runnable {
    public final BtDevice device;
    public final BooleanCallback report;

    @Override
    public final void run() {
        BtDevice device = this.device;
        BooleanCallback report = this.report;
        Log2.debug(device + " clear crash report");
        // The same device is passed as both constructor arguments.
        ClearCrashReportTask op = new ClearCrashReportTask(device, device);
        op.callback = report;
        op.timeoutMillis = 15000;
        device.enqueueAction(op);
    }

    public ClearCrashReportRunnable(BtDevice device, BooleanCallback report) {
        this.device = device;
        this.report = report;
    }
}
