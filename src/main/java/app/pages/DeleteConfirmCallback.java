package app.pages;

import app.bluetooth.device.BooleanCallback;

/**
 * Runs on confirmation only: it removes the named item from the page's network, then redraws the
 * page.
 */
public final /* synthetic */ class DeleteConfirmCallback implements BooleanCallback {
    public final /* synthetic */ NetworkPage page;
    public final /* synthetic */ String name;

    public /* synthetic */ DeleteConfirmCallback(NetworkPage networkPage, String str) {
        this.page = networkPage;
        this.name = str;
    }

    @Override
    public final void onResult(boolean z) {
        NetworkPage page = this.page;
        String name = this.name;
        if (z) {
            new NetworkRemover(page.network).remove(name);
            page.onPopupLayout();
        }
    }
}
