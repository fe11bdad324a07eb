package app.dali.device;

import app.util.Log2;

/**
 * Polls the bus again after the back-off that a pending abort asks for.
 */
public final class RetryTask implements Runnable {
    public final DaliBus bus;

    public RetryTask(DaliBus bus) {
        this.bus = bus;
    }

    @Override
    public final void run() {
        DaliBus b = this.bus;
        Log2.debug("DALIBus: retry after abort - " + b);
        b.abortPending = false;
        b.pollActiveRequest();
    }
}
