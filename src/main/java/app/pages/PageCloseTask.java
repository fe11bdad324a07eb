/*
 * Runnable form of closing a gateway selection page: it passes the app instance, the page's parent
 * popover and the page itself to UiUtils.closePage.
 */
package app.pages;

import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

public final class PageCloseTask implements Runnable {

    public final GatewaySelectionPage page;

    public PageCloseTask(GatewaySelectionPage page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Popover popover = page;
        UiUtils.closePage(Casa.instance, popover.parentPopover, popover);
    }
}
