package app.pages;

/**
 * Shows the upgrade error on the UI thread after the fixtures could not be refreshed.
 */
public final class RefreshFailedRunnable implements Runnable {
    public final NetworkUpgradePage page;

    public RefreshFailedRunnable(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        page.showUpgradeError();
    }
}
