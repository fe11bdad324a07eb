package app.pages;

import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;

/**
 * Runs on its own thread after a successful unpair: leaves the success message up for two
 * seconds, then closes the unpair page on the UI thread unless the page was left already.
 */
public final class UnpairSuccessRunnable implements Runnable {
    public final UnpairPage page;

    public UnpairSuccessRunnable(UnpairPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            Log2.debug(this + " interrupted");
        }
        final UnpairPage page = this.page;
        Casa.instance.runOnUiThread(() -> {
            if (!page.cancelled) {
                UiUtils.closePage(Casa.instance, page.parentPopover, page);
            }
        });
    }
}
