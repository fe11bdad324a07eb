package app.pages;

import android.view.View;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.UiUtils;
import app.recycler.ItemBinder;

public final class IntervalPickerListener implements ItemBinder {
    public final GatewayListFragment page;

    public IntervalPickerListener(GatewayListFragment page) {
        this.page = page;
    }

    @Override
    public final void bind(Object obj, View view) {
        Popover parent = page.parentPopover;
        Popover fragment = Popover.newPopover(IntervalPickerPage.class.getName(), parent, null, null);
        UI.openPage(fragment, "IntervalPickerPage", true, true);
        IntervalPickerPage picker = (IntervalPickerPage) fragment;
        String title = UiUtils.getString(Casa.instance, R.string.more_gateway_task_interval);
        // gwT1 is in minutes, and 0 means unset, which defaults to 86400 s (one day). The
        // picker range is 1800 to 604800 s, e.g. 90 minutes gives 5400.
        int interval = page.domain.gwT1;
        // Interval is kept in minutes, the picker works in seconds.
        picker.configure(2, title, 1800, 604800, interval != 0 ? interval * 60 : 86400, false, null, new IntervalChangedCallback(page));
    }
}
