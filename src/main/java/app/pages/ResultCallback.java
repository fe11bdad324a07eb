package app.pages;

import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BooleanCallback;

public final class ResultCallback implements BooleanCallback {

    public final ExtendedUpgradePage page;
    public final int level;

    public ResultCallback(ExtendedUpgradePage page, int value) {
        this.page = page;
        this.level = value;
    }

    @Override
    public final void onResult(boolean b) {
        // Counts successes and clears pairingUnit. A level of 0 keeps the page's current state.
        // The refresh is posted to the UI thread.
        if (b) {
            page.readyCount++;
        }
        page.pairingUnit = null;
        if (level != 0) {
            page.state = level;
        }
        Casa.instance.runOnUiThread(new UpgradeRefreshTask(page));
    }
}
