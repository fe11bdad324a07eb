package app.pages;

import android.widget.TextView;

import app.control.WeekdaySettings;
import app.util.UiUtils;

import veldenia.sylvania.R;

/**
 * Takes the day or night timeout picked for a weekday on WeekdayOptionsPage. The picker works in
 * seconds and the weekday keeps minutes (0 means no timeout, shown as infinity).
 */
public final class ValueSliderListener implements IntegerCallback {
    public final WeekdayOptionsPage page;
    public final boolean isDay;

    public ValueSliderListener(WeekdayOptionsPage page, boolean isDay) {
        this.page = page;
        this.isDay = isDay;
    }

    @Override
    public final void onValue(int seconds) {
        WeekdayOptionsPage page = this.page;
        WeekdaySettings settings = page.weekdaySettings;
        int minutes = seconds / 60;
        if (isDay) {
            settings.dayTimeout = minutes;
        } else {
            settings.nightTimeout = minutes;
        }
        if (page.pageView != null) {
            TextView detail = (TextView) page.pageView.findViewById(isDay ? R.id.weekday_day_timeout_detail : R.id.weekday_night_timeout_detail);
            detail.setText(UiUtils.formatMinutes(minutes, "\u221e"));
        }
    }
}
