package app.pages;

import app.bluetooth.device.BooleanCallback;

import veldenia.ambi.ui.Casa;

/**
 * Result of refreshing the cloud data at the start of a network upgrade. On success the fixtures
 * of the network are collected and refreshed one by one; a failure retries the refresh (up to
 * four times, then the upgrade error). Both run on the UI thread through FixtureRefreshTask.
 */
public final class RefreshInitCallback implements BooleanCallback {
    public final NetworkUpgradePage page;

    public RefreshInitCallback(NetworkUpgradePage page) {
        this.page = page;
    }

    @Override
    public final void onResult(boolean ok) {
        Casa.instance.runOnUiThread(new FixtureRefreshTask(page, ok));
    }
}
