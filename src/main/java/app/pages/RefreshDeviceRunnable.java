package app.pages;

/**
 * Rebuilds the parameter rows of the device info page, posted by scheduleRefresh; the rebuild
 * also clears refreshPending, so the next change schedules a new refresh. A page without a view
 * only gets the flag cleared.
 */
public final class RefreshDeviceRunnable implements Runnable {
    public final DeviceInfoFragment page;

    public RefreshDeviceRunnable(DeviceInfoFragment page) {
        this.page = page;
    }

    @Override
    public final void run() {
        DeviceInfoFragment page = this.page;
        if (page.getView() != null) {
            page.onPopupLayout();
        } else {
            page.refreshPending = false;
        }
    }
}
