package app.dali.device;

/**
 * Reads the status of the controller's current address again (state 3) after a failed try.
 */
public final class RetryStatusTask implements Runnable {
    public final MemoryReadController controller;

    public RetryStatusTask(MemoryReadController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        controller.setState(3);
    }
}
