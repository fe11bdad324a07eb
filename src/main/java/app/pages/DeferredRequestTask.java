/*
 * Runnable that hands a stored unpair state to its page when it runs, and drops it if the page has
 * been marked cancelled by then.
 */
package app.pages;

import app.bluetooth.device.UnpairState;

public final class DeferredRequestTask implements Runnable {

    public final UnpairPage owner;
    public final UnpairState request;

    public DeferredRequestTask(UnpairPage owner, UnpairState request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        UnpairPage owner = this.owner;
        if (!owner.cancelled)
            owner.onUnpairState(request);
    }
}
