package app.pages;

import android.view.View;

import app.recycler.ItemBinder;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Task interval row of the gateway page: opens the interval picker on the gateway's task
 * interval.
 */
public final class TaskIntervalAction implements ItemBinder {
    public final GatewayPage page;

    public TaskIntervalAction(GatewayPage page) {
        this.page = page;
    }

    @Override
    public final void bind(Object item, View view) {
        GatewayPage page = this.page;
        Popover popover = Popover.newPopover(IntervalPickerPage.class.getName(), page.parentPopover, null, null);
        UI.openPage(popover, "IntervalPickerPage", true, true);
        IntervalPickerPage picker = (IntervalPickerPage) popover;
        String title = UiUtils.getString(Casa.instance, R.string.more_gateway_task_interval);
        // gwT1 is in minutes and 0 means unset (one day); the picker works in seconds.
        int interval = page.domain.gwT1;
        picker.configure(2, title, 1800, 604800, interval != 0 ? interval * 60 : 86400, false, null, seconds -> setInterval(seconds));
    }

    /**
     * Stores the picked interval in minutes (5400 s gives 90) and rebuilds the list.
     */
    public final void setInterval(int seconds) {
        GatewayPage page = this.page;
        int minutes = seconds / 60;
        if (page.domain != null && page.domain.gwT1 != minutes) {
            page.domain.gwT1 = minutes;
            page.domain.notifyChanged();
        }
        page.refreshContent();
    }
}
