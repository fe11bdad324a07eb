package app.pages;

import app.bluetooth.device.UnpairListener;
import app.bluetooth.device.UnpairState;

import veldenia.ambi.ui.Casa;

/**
 * Hands the unpair request's state changes, which come from the Bluetooth side, to the unpair
 * page on the UI thread.
 */
public final class UnpairCallback implements UnpairListener {
    public final UnpairPage page;

    public UnpairCallback(UnpairPage page) {
        this.page = page;
    }

    @Override
    public final void onUnpairState(final UnpairState state) {
        final UnpairPage page = this.page;
        Casa.instance.runOnUiThread(new DeferredRequestTask(page, state));
    }
}
