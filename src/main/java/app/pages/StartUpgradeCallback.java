package app.pages;

import veldenia.ambi.ui.Casa;

/**
 * "Start" of the network upgrade page. The upgrade needs the cloud (profiles and fixtures are
 * refreshed from it first), so the connection is checked; with a connection
 * ProfilesRefreshListener starts the refresh and the step timer on the UI thread, without one
 * the page shows its upgrade error.
 */
public final class StartUpgradeCallback implements Runnable {
    public final NetworkUpgradePage page;

    public StartUpgradeCallback(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        final NetworkUpgradePage page = this.page;
        Casa.instance.cloudConnector.checkConnection(connected -> Casa.instance.runOnUiThread(() -> {
            if (connected) {
                new ProfilesRefreshListener(page).onResult(true);
            } else {
                page.showUpgradeError();
            }
        }));
    }
}
