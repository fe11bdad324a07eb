/*
 * Marks the reader done when its loader finishes, whatever the loader's success, then runs the
 * optional completion task.
 */
package app.dali.device;

import app.bluetooth.device.Loader;

public final class ReadCompleteCallback implements Loader.LoadListener {
    public final DataSink reader;
    public final Runnable onDone;

    public ReadCompleteCallback(DataSink reader, Runnable onDone) {
        this.reader = reader;
        this.onDone = onDone;
    }

    @Override
    public final void onLoaded(Loader l) {
        this.reader.done = true;
        if (this.onDone != null) {
            this.onDone.run();
        }
    }
}
