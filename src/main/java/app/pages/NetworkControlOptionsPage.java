/*
 * Builds a scrollable list of control settings and edits the AccessRight copy in options in place.
 * Switch rows write their flag through onCheckedChanged, chosen by the string tag on the switch.
 * The fade-out row opens an interval picker whose callback writes options.fadeout. Weekday rows
 * hand their WeekdaySettings object to WeekdayOptionsPage together with options. onPopupLayout
 * draws the list again from options on each pass, so nothing shows until both list and options are
 * set. Only the "done" action writes the copy back to the network, through save.
 */
package app.pages;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.control.AccessRight;
import app.control.Network2;
import app.control.NetworkSettings;
import app.control.TimeSchedule;
import app.control.WeekdaySettings;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Network-wide manual control options, opened from the network setup page on a copy of the
 * network's options: manual control on or off, last levels, timers after startup, the fade-out
 * time and, per weekday, the day hours and the day and night timeouts (WeekdayOptionsPage).
 * "Done" stores the copy in the network's settings and sends it to the lamps; "back" drops it.
 */
public class NetworkControlOptionsPage extends Popover implements CompoundButton.OnCheckedChangeListener {
    /**
     * Public and set from outside; save does nothing while it is null.
     */
    public Network2 network;
    /** The copy being edited. */
    public AccessRight options;
    /**
     * Created in createChildView; onPopupLayout returns early until it exists.
     */
    public LinearLayout list;

    /**
     * Adds the back and done actions, whose tags come back through onClick; when super declines,
     * the bar is left alone and false is returned.
     */
    @Override
    public boolean updateNavigation(boolean animated) {
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.label_control);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
                bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView ");
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        list = new LinearLayout(Casa.instance);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    /**
     * Rebuilt on every layout pass, so values changed on a weekday page show when coming back.
     */
    @Override
    public void onPopupLayout() {
        if (list == null || options == null) {
            return;
        }
        // The rows are cleared first because this runs on every layout pass, and appending again
        // would repeat them.
        list.removeAllViews();
        list.addView(createSwitchRow(R.string.btn_enabled, options.enabled, "enabled"));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(createSwitchRow(R.string.startupMode_config1_title, options.useLastLevels, "useLastLevels"));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(createSwitchRow(R.string.label_timers_after_startup, options.activateTimersAfterStartup, "activateTimersAfterStartup"));
        UiUtils.addDivider(Casa.instance, list);
        list.addView(createRow(UiUtils.getString(Casa.instance, R.string.control_param_fadeouttime_text),
                UiUtils.formatDuration(options.fadeout, "0"), "fadeout"));
        // Weekday names come from the default locale and are looked up by day.weekday in
        // TimeSchedule.getWeekdayName.
        String[] names = DateFormatSymbols.getInstance().getWeekdays();
        for (WeekdaySettings day : options.weekdays) {
            UiUtils.addDivider(Casa.instance, list);
            // For example, startHour 7 and endHour 22 give "7-22", followed by the day and night
            // timeouts; Locale.US keeps the hour digits ASCII.
            String detail = String.format(Locale.US, "%d-%d  %s / %s", day.startHour, day.endHour,
                    UiUtils.formatMinutes(day.dayTimeout, "\u221e"), UiUtils.formatMinutes(day.nightTimeout, "\u221e"));
            list.addView(createRow(TimeSchedule.getWeekdayName(names, day.weekday), detail, day));
        }
    }

    public final LinearLayout createRow(String title, String detail, Object tag) {
        LinearLayout row = UiUtils.createLayout(Casa.instance, 50, 0);
        row.addView(createLabel(title, R.color.tableText, 1.0F));
        row.addView(createLabel(detail, R.color.listtext, 0.0F));
        // The tag is either "fadeout" or a WeekdaySettings, and onClick dispatches on it.
        row.setTag(tag);
        row.setOnClickListener(this);
        return row;
    }

    public final LinearLayout createSwitchRow(int titleId, boolean checked, String tag) {
        LinearLayout row = UiUtils.createLayout(Casa.instance, 50, 0);
        row.addView(createLabel(UiUtils.getString(Casa.instance, titleId), R.color.tableText, 1.0F));
        Switch toggle = new Switch(Casa.instance);
        toggle.setChecked(checked);
        // The string tag names the option field that onCheckedChanged writes.
        toggle.setTag(tag);
        toggle.setOnCheckedChangeListener(this);
        row.addView(toggle);
        return row;
    }

    public final TextView createLabel(String text, int colorId, float weight) {
        TextView label = new TextView(Casa.instance);
        // A weighted label fills the width the row has left, while a weight of 0 wraps the detail
        // text on the right.
        label.setLayoutParams(weight > 0.0F ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight) : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 16 dp in pixels; at a density of 2.0 this gives 32.
        int padding = Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density);
        label.setPadding(padding, 0, padding, 0);
        label.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        label.setTextColor(UiUtils.getColor(Casa.instance, colorId));
        label.setText(text);
        return label;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Object tag = button.getTag();
        // Any other tag is ignored.
        if ("enabled".equals(tag)) {
            options.enabled = isChecked;
        } else if ("useLastLevels".equals(tag)) {
            options.useLastLevels = isChecked;
        } else if ("activateTimersAfterStartup".equals(tag)) {
            options.activateTimersAfterStartup = isChecked;
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Leaves without saving, so the changes made to the copy are dropped.
        if (tag == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (tag == "done") {
            // Saves before the page is closed, while network and options are still set.
            save();
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if ("fadeout".equals(tag)) {
            // The picker opens under the same parent popover; its callback changes only the copy,
            // and the row shows the new value on the next layout pass.
            Popover popover = Popover.newPopover(IntervalPickerPage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "IntervalPickerPage", true, true);
            // Seconds, 1 s to 1 h, like the fade times of events and scenes.
            ((IntervalPickerPage) popover).configure(1, UiUtils.getString(Casa.instance, R.string.control_param_fadeouttime_text),
                    0, 3659, options.fadeout, false, null, seconds -> options.fadeout = seconds);
        } else if (tag instanceof WeekdaySettings) {
            Popover popover = Popover.newPopover(WeekdayOptionsPage.class.getName(), parentPopover, null, null);
            UI.openPage(popover, "WeekdayOptionsPage", true, true);
            WeekdayOptionsPage page = (WeekdayOptionsPage) popover;
            // The weekday page edits this same object in options, so its changes show up here and
            // are saved with "done".
            page.weekdaySettings = (WeekdaySettings) tag;
            page.weekdayGroup = options;
        }
    }

    /**
     * The edited copy replaces the network's control options; a new settings revision is saved
     * with the network and the controller sends it to the lamps.
     */
    public final void save() {
        if (network == null || options == null) {
            return;
        }
        NetworkSettings settings = network.getSettings();
        // The edited object itself becomes the network's control settings, so later changes to
        // options would reach the settings too.
        settings.control = options;
        // A new revision number marks this as new settings; for example, 4 becomes 5.
        settings.revision++;
        network.markChanged();
        network.controller.refresh();
    }
}
