/*
 * Copies the read's success into the reader's done flag, which EnergyReadRunnable checks, then
 * runs the optional task; info is ignored.
 */
package app.dali.device;

public final class SrReadCallback implements ReadCallback {
    public final PhilipsSrReader reader;
    public final Runnable onDone;

    public SrReadCallback(PhilipsSrReader reader, Runnable onDone) {
        this.reader = reader;
        this.onDone = onDone;
    }

    @Override
    public final void onReadComplete(boolean success, Object info) {
        reader.done = success;
        if (this.onDone != null) {
            this.onDone.run();
        }
    }
}
