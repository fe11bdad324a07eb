/*
 * Lets a plain Runnable act as a loader listener; the loader passed in is ignored.
 */
package app.dali.device;

import app.bluetooth.device.Loader;

public final class RunnableCallback implements Loader.LoadListener {
    public final Runnable task;

    public RunnableCallback(Runnable task) {
        this.task = task;
    }

    @Override
    public final void onLoaded(Loader l) {
        task.run();
    }
}
