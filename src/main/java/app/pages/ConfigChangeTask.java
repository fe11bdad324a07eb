package app.pages;

/**
 * Places a tablet popup again after a configuration change, once the new layout is there.
 */
public final class ConfigChangeTask implements Runnable {
    public final Popover page;

    public ConfigChangeTask(Popover page) {
        this.page = page;
    }

    @Override
    public final void run() {
        Popover page = this.page;
        if (page.isAdded() && page.popupLayout != null) {
            page.positionPopup(page.popupLayout, page.anchorView, page.anchorRect);
        }
    }
}
