package app.core.pages;

import veldenia.ambi.pages.UI;

/**
 * Runs on the UI thread after the profile was refreshed from the cloud: the networks and the
 * counts of the start page are brought up to date. It is no first pass, so no network is opened by
 * itself.
 */
public final class UiRefreshRunnable implements Runnable {
    public final UI ui;

    public UiRefreshRunnable(UI ui) {
        this.ui = ui;
    }

    @Override
    public final void run() {
        UI ui = this.ui;
        ui.refreshNetworks(false);
        ui.updateCounts();
    }
}
