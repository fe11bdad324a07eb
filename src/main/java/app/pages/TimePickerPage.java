/*
 * Lets the user edit a working copy of a time schedule and returns it through the callback.
 * configure copies the schedule, and createChildView builds the views in code. Both call
 * bindValues, which returns early until both exist, so either can run first. The views' listeners
 * then write each change straight into the copy, and updateVisibility hides whatever the chosen
 * date and time types do not use. The "after" radio is added only if mode is already 2 when the
 * views are built.
 */
package app.pages;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import app.control.DateType;
import app.control.TimeSchedule;
import app.control.TimeType;
import app.control.Weekday;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Calendar;

/**
 * Picks a time schedule: the days (weekdays or a calendar date) and the time (a clock time, or
 * minutes before or after sunrise or sunset). Mode 2 (an event's turn-off time) also offers
 * "after", a delay in hours and minutes from the turn-on time; modes 1 (an event's turn-on time)
 * and 3 (a condition of a conditional scene) do not. The page edits a copy; "done" hands it to
 * the callback, "back" leaves without a result.
 */
public class TimePickerPage extends Popover implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
        TimePicker.OnTimeChangedListener, DatePicker.OnDateChangedListener, NumberPicker.OnValueChangeListener {
    /** Offsets from sunrise or sunset run from -120 to +120 minutes. */
    public static final int MAX_OFFSET = 120;

    /**
     * The working copy that the listeners edit; the caller's schedule is untouched until "done"
     * hands this object over.
     */
    public TimeSchedule schedule;
    public String title;
    public ItemCallback callback;
    public int mode;

    /**
     * These views are null until createChildView runs, so bindValues and updateVisibility must not
     * touch them before that.
     */
    public RadioGroup dateGroup;
    public LinearLayout weekdayRow;
    public DatePicker datePicker;
    public RadioGroup timeGroup;
    public TimePicker timePicker;
    public NumberPicker offsetPicker;
    public LinearLayout afterRow;
    public NumberPicker afterHours;
    public NumberPicker afterMinutes;

    /**
     * A null schedule starts as every day at the current hour.
     */
    public void configure(TimeSchedule schedule, String title, ItemCallback callback, int mode) {
        this.title = title;
        this.callback = callback;
        this.mode = mode;
        // Copying means that leaving with "back" discards every edit made on the page.
        if (schedule != null) {
            this.schedule = schedule.copy();
        } else {
            this.schedule = new TimeSchedule(Casa.instance);
            // A fresh schedule keeps whatever minute and types TimeSchedule starts with; only the
            // days and the hour are set here.
            this.schedule.weekdays = TimeSchedule.MAX_WEEKDAYS;
            this.schedule.hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        }
        // "after" only exists for a turn-off time.
        if (mode != 2 && this.schedule.dateType == DateType.DateTypeAfter) {
            this.schedule.dateType = DateType.DateTypeWeekdays;
        }
        // If the views do not exist yet, bindValues returns at once and createChildView binds them
        // later.
        bindValues();
        updateNavigation(false);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        ScrollView scrollView = new ScrollView(Casa.instance);
        scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        LinearLayout page = new LinearLayout(Casa.instance);
        page.setOrientation(LinearLayout.VERTICAL);
        // The padding is 16 dp converted to pixels, so a density of 2.0 gives 32 px.
        int padding = Math.round(16.0F * Casa.instance.getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        scrollView.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dateGroup = new RadioGroup(Casa.instance);
        dateGroup.setOrientation(RadioGroup.HORIZONTAL);
        // The radio's tag carries the enum ordinal, which onCheckedChanged maps back through
        // DateType.VALUES and TimeType.VALUES.
        addRadio(dateGroup, R.string.time_typeWeekdays, DateType.DateTypeWeekdays.ordinal());
        addRadio(dateGroup, R.string.time_typeDate, DateType.DateTypeDate.ordinal());
        if (mode == 2) {
            addRadio(dateGroup, R.string.time_typeAfter, DateType.DateTypeAfter.ordinal());
        }
        page.addView(dateGroup);

        weekdayRow = new LinearLayout(Casa.instance);
        weekdayRow.setOrientation(LinearLayout.HORIZONTAL);
        for (Weekday day : Weekday.values()) {
            CheckBox box = new CheckBox(Casa.instance);
            box.setText(TimeSchedule.getShortWeekdayName(day));
            box.setTag(day);
            // Width 0 with weight 1 (and -2, WRAP_CONTENT, for height) gives each of the seven day
            // boxes an equal share of the row.
            weekdayRow.addView(box, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        page.addView(weekdayRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        datePicker = new DatePicker(Casa.instance);
        page.addView(datePicker);

        afterRow = new LinearLayout(Casa.instance);
        afterRow.setOrientation(LinearLayout.HORIZONTAL);
        afterHours = createNumberPicker(0, 23);
        afterMinutes = createNumberPicker(0, 59);
        afterRow.addView(afterHours);
        afterRow.addView(createLabel(R.string.time_hours));
        afterRow.addView(afterMinutes);
        afterRow.addView(createLabel(R.string.time_minutesShort));
        page.addView(afterRow);

        timeGroup = new RadioGroup(Casa.instance);
        timeGroup.setOrientation(RadioGroup.HORIZONTAL);
        addRadio(timeGroup, R.string.time_typeClock, TimeType.TimeTypeHourMinute.ordinal());
        addRadio(timeGroup, R.string.time_typeSunrise, TimeType.TimeTypeSunrise.ordinal());
        addRadio(timeGroup, R.string.time_typeSunset, TimeType.TimeTypeSunset.ordinal());
        page.addView(timeGroup);

        timePicker = new TimePicker(Casa.instance);
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(Casa.instance));
        page.addView(timePicker);

        // The picker's raw values 0..240 stand for offsets -120..+120 minutes. Raw value 150 means
        // +30, and raw value 0 shows "-120".
        offsetPicker = createNumberPicker(0, 2 * MAX_OFFSET);
        String[] offsets = new String[2 * MAX_OFFSET + 1];
        for (int i = 0; i < offsets.length; i++) {
            int minutes = i - MAX_OFFSET;
            // Non-negative offsets get a "+" sign, so the middle raw value 120 shows "+0".
            offsets[i] = (minutes >= 0 ? "+" : "") + minutes;
        }
        offsetPicker.setDisplayedValues(offsets);
        page.addView(offsetPicker);

        bindValues();
        return scrollView;
    }

    public final void addRadio(RadioGroup group, int textId, int id) {
        RadioButton button = new RadioButton(Casa.instance);
        // RadioGroup tracks the checked button by view id, so each button needs a unique id; its
        // meaning lives in the tag.
        button.setId(View.generateViewId());
        button.setTag(id);
        button.setText(textId);
        group.addView(button);
    }

    public final NumberPicker createNumberPicker(int min, int max) {
        NumberPicker picker = new NumberPicker(Casa.instance);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        return picker;
    }

    public final TextView createLabel(int textId) {
        TextView label = new TextView(Casa.instance);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        label.setText(textId);
        return label;
    }

    /**
     * Puts the schedule into the views. Listeners are taken off meanwhile, so filling the views
     * does not write back into the schedule.
     */
    public final void bindValues() {
        if (dateGroup == null || schedule == null) {
            return;
        }
        TimeSchedule s = schedule;
        dateGroup.setOnCheckedChangeListener(null);
        timeGroup.setOnCheckedChangeListener(null);
        check(dateGroup, s.dateType.ordinal());
        check(timeGroup, s.timeType.ordinal());
        for (int i = 0; i < weekdayRow.getChildCount(); i++) {
            CheckBox box = (CheckBox) weekdayRow.getChildAt(i);
            box.setOnCheckedChangeListener(null);
            // A box is checked when the schedule's weekday mask has that day's weight bit set.
            box.setChecked((s.weekdays & ((Weekday) box.getTag()).weight) != 0);
            box.setOnCheckedChangeListener(this);
        }
        Calendar now = Calendar.getInstance();
        // Year 0 (every year) and an unset date show this year's date.
        int year = s.year > 0 ? s.year : now.get(Calendar.YEAR);
        // The schedule stores months from 1 and DatePicker counts from 0, so month 3 is shown as
        // picker month 2.
        int month = s.month > 0 ? s.month - 1 : now.get(Calendar.MONTH);
        int day = s.day > 0 ? s.day : now.get(Calendar.DAY_OF_MONTH);
        datePicker.init(year, month, day, this);
        timePicker.setOnTimeChangedListener(null);
        timePicker.setHour(s.hour);
        timePicker.setMinute(s.minute);
        timePicker.setOnTimeChangedListener(this);
        offsetPicker.setOnValueChangedListener(null);
        afterHours.setOnValueChangedListener(null);
        afterMinutes.setOnValueChangedListener(null);
        if (s.dateType == DateType.DateTypeAfter) {
            // An "after" offset is hours and minutes. For example, 90 shows as 1 h 30 min, and
            // 1500 shows as 23 h 0 min because the hour picker stops at 23.
            afterHours.setValue(Math.min(23, s.offset / 60));
            afterMinutes.setValue(s.offset % 60);
        } else {
            // Sun offsets are clamped to ±120 and shifted to the raw range. For example, 200
            // becomes +120, which is raw value 240. In "after" mode the offset picker keeps its
            // previous value.
            offsetPicker.setValue(Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, s.offset)) + MAX_OFFSET);
        }
        offsetPicker.setOnValueChangedListener(this);
        afterHours.setOnValueChangedListener(this);
        afterMinutes.setOnValueChangedListener(this);
        dateGroup.setOnCheckedChangeListener(this);
        timeGroup.setOnCheckedChangeListener(this);
        updateVisibility();
    }

    /**
     * Checks the child whose tag equals the given ordinal. If no child matches, the group's
     * selection is left as it was.
     */
    public static void check(RadioGroup group, int tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (Integer.valueOf(tag).equals(child.getTag())) {
                group.check(child.getId());
            }
        }
    }

    /**
     * Only the views of the chosen date and time types are shown; "after" has no time of day.
     */
    public final void updateVisibility() {
        DateType dateType = schedule.dateType;
        boolean after = dateType == DateType.DateTypeAfter;
        weekdayRow.setVisibility(dateType == DateType.DateTypeWeekdays ? View.VISIBLE : View.GONE);
        datePicker.setVisibility(dateType == DateType.DateTypeDate ? View.VISIBLE : View.GONE);
        afterRow.setVisibility(after ? View.VISIBLE : View.GONE);
        timeGroup.setVisibility(after ? View.GONE : View.VISIBLE);
        timePicker.setVisibility(!after && schedule.timeType == TimeType.TimeTypeHourMinute ? View.VISIBLE : View.GONE);
        offsetPicker.setVisibility(!after && schedule.timeType != TimeType.TimeTypeHourMinute ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View button = group.findViewById(checkedId);
        // A cleared group reports an id with no matching view, which gives null here and is
        // ignored.
        if (button == null || !(button.getTag() instanceof Integer)) {
            return;
        }
        int ordinal = (Integer) button.getTag();
        if (group == dateGroup) {
            schedule.dateType = DateType.VALUES[ordinal];
            if (schedule.dateType == DateType.DateTypeAfter) {
                // The shared offset field means different things per type, so on each switch it is
                // rebuilt from the pickers of the new type. Choosing "after" with 2 h 15 min
                // stores 135.
                schedule.offset = afterHours.getValue() * 60 + afterMinutes.getValue();
            } else if (schedule.dateType == DateType.DateTypeDate) {
                // The date picker reports only changes, so the date it currently shows is copied
                // here; otherwise an untouched date would never reach the schedule.
                schedule.year = datePicker.getYear();
                schedule.month = datePicker.getMonth() + 1;
                schedule.day = datePicker.getDayOfMonth();
            }
            if (schedule.dateType != DateType.DateTypeAfter && schedule.timeType != TimeType.TimeTypeHourMinute) {
                // This restores a sunrise or sunset offset that "after" mode may have overwritten
                // with an hour-and-minute count.
                schedule.offset = offsetPicker.getValue() - MAX_OFFSET;
            }
        } else {
            schedule.timeType = TimeType.VALUES[ordinal];
            // Switching to clock time leaves the offset as it is; only a sun time reads it from
            // the offset picker.
            if (schedule.timeType != TimeType.TimeTypeHourMinute) {
                schedule.offset = offsetPicker.getValue() - MAX_OFFSET;
            }
        }
        updateVisibility();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only the toggled day's bit is set or cleared; the other days in the mask are kept.
        int weight = ((Weekday) button.getTag()).weight;
        schedule.weekdays = isChecked ? schedule.weekdays | weight : schedule.weekdays & ~weight;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        schedule.year = year;
        schedule.month = monthOfYear + 1;
        schedule.day = dayOfMonth;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        schedule.hour = hourOfDay;
        schedule.minute = minute;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == offsetPicker) {
            schedule.offset = newVal - MAX_OFFSET;
        } else {
            // Either after-picker recomputes the whole delay from both pickers, so 1 h and 5 min
            // store 65.
            schedule.offset = afterHours.getValue() * 60 + afterMinutes.getValue();
        }
    }

    @Override
    public boolean updateNavigation(boolean animated) {
        // The bar is set up only when the base class reports that navigation was updated, and the
        // same boolean is passed on to the caller.
        if (super.updateNavigation(animated)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitleText(title != null ? title : "");
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
                bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The tags are compared with ==. This matches only when a tag is the very "back" or "done"
        // literal given to the bar, which Java interns.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() == "done") {
            // The page is closed before the callback runs, so the callback receives the edited
            // copy with this page already gone.
            UiUtils.closePage(Casa.instance, parentPopover, this);
            if (callback != null) {
                callback.onResult(schedule);
            }
        }
    }
}
