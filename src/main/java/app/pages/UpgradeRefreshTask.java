package app.pages;

/**
 * Redraws the extended upgrade page on the UI thread after a unit's pairing result came in.
 */
public final class UpgradeRefreshTask implements Runnable {
    public final ExtendedUpgradePage page;

    public UpgradeRefreshTask(ExtendedUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        if (page.isAdded()) {
            page.updateView(true);
        }
    }
}
