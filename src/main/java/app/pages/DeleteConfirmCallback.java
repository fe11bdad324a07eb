package app.pages;

import app.bluetooth.device.BooleanCallback;

/**
 * Runs once the network update succeeded: the network logs in with the saved admin password,
 * then the page closes and tells its caller.
 */
public final class DeleteConfirmCallback implements BooleanCallback {
    public final NetworkPage page;
    public final String name;

    public DeleteConfirmCallback(NetworkPage networkPage, String str) {
        this.page = networkPage;
        this.name = str;
    }

    @Override
    public final void onResult(boolean result) {
        NetworkPage page = this.page;
        String name = this.name;
        if (result) {
            new NetworkRemover(page.network).remove(name);
            veldenia.ambi.ui.Casa.instance.runOnUiThread(page::onNetworkCreated);
        }
    }
}
