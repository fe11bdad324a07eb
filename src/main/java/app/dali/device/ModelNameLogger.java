/*
 * Logs the device's model field as the SR detection result; the field is read when the task runs,
 * not when it is created.
 */
package app.dali.device;

import app.util.ErrorLog;

public final class ModelNameLogger implements Runnable {
    public final DaliDevice device;

    public ModelNameLogger(DaliDevice device) {
        this.device = device;
    }

    @Override
    public final void run() {
        DaliDevice device = this.device;
        ErrorLog.appendAndLog(ErrorLog.newBuilder("PhilipsSR detection - model name: "), device.model);
    }
}
