/*
 * Runnable that calls showUpgradeError on the upgrade page it was built with, so the error display
 * can be posted and run later.
 */
package app.pages;

public final class DeferredPageRefresh implements Runnable {
    public final NetworkUpgradePage page;

    public DeferredPageRefresh(NetworkUpgradePage networkUpgradePage) {
        this.page = networkUpgradePage;
    }

    @Override
    public final void run() {
        NetworkUpgradePage networkUpgradePage = this.page;
        int i = NetworkUpgradePage.DEFAULT_STATE;
        networkUpgradePage.showUpgradeError();
    }
}
