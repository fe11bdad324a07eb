/*
 * Renders a reboot schedule editor: a row of seven weekday chips ordered by the locale's first day
 * of week, and a time picker set to the model's hours and minutes. bind rebuilds every chip on
 * each call through createDayView, which tags each chip with its Weekday, marks it if the model
 * has that day selected, and gives it a click listener built from the renderer, the chip and the
 * model. The time picker gets a listener that wraps the same model.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.sylvania.R;

import app.recycler.renderer.Renderer;
import app.control.TimeSchedule;
import app.control.Weekday;
import app.reboot.schedule.DateChipClickListener;
import app.reboot.schedule.TimeChangeListener;
import app.reboot.schedule.RebootScheduleModel;
import app.util.UiUtils;

import java.util.Calendar;
import java.util.Locale;

public class RebootScheduleRenderer extends Renderer {

    @BindView(R.id.weekday_picker) public LinearLayout m_weekdayPicker;
    @BindView(R.id.time_picker) public TimePicker m_timePicker;

    @Override
    public void bind(Object item) {

        RebootScheduleModel model = (RebootScheduleModel)item;

        boolean firstDayMonday = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek() == Calendar.MONDAY;
        // With a Monday-first locale, offset 1 shifts the order so the first Weekday constant is
        // placed last.
        int offset = firstDayMonday ? 1 : 0;

        // week dates
        m_weekdayPicker.removeAllViews();
        final Weekday[] weekdays = Weekday.values();
        // Trace with offset 1: i = 0..5 adds weekdays[1]..weekdays[6], then i = 6 adds weekdays[0]
        // and breaks. With offset 0: i = 0..6 adds weekdays[0]..weekdays[6].
        for(int i = 0; i < 7; i++) {
            if(i == 6 && offset > 0) {
                TextView label = createDayView(model, weekdays[0]);
                m_weekdayPicker.addView(label);
                break;
            }
            TextView label = createDayView(model, weekdays[i + offset]);
            m_weekdayPicker.addView(label);
        }

        // Follows the device's 12 or 24 hour setting.
        final boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        m_timePicker.setIs24HourView(is24HourFormat);

        // Detaching first keeps the listener of an earlier bind from reporting the programmatic
        // hour and minute changes below; the new model's listener is attached only after the
        // values are set.
        m_timePicker.setOnTimeChangedListener(null);
        m_timePicker.setCurrentHour(model.hours);
        m_timePicker.setCurrentMinute(model.minutes);

        m_timePicker.setOnTimeChangedListener(new TimeChangeListener(model));
    }

    public final TextView createDayView(RebootScheduleModel model, Weekday weekday) {
        TextView label = new TextView(getContext());

        // 38 dp in px
        final int dateViewSize = Math.round(38.f * getContext().getResources().getDisplayMetrics().density);
        label.setMinHeight(dateViewSize);
        label.setMaxHeight(dateViewSize);
        label.setMinWidth(dateViewSize);
        label.setMaxWidth(dateViewSize);
        label.setTextColor(UiUtils.getColor(getContext(), R.color.white));
        label.setBackground(UiUtils.getDrawable(getContext(), R.drawable.datebackground));
        label.setGravity(Gravity.CENTER);

        // 4 dp in px
        final int labelPadding = Math.round(4.f * getContext().getResources().getDisplayMetrics().density);
        label.setPadding(labelPadding,labelPadding,labelPadding,labelPadding);

        String dayName = TimeSchedule.getShortWeekdayName(weekday);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(TextUtils.isEmpty(dayName) ? "" : dayName);
        // The Weekday is stored on the chip view itself.
        label.setTag(weekday);

        // Weight 1 shares the picker's space equally among the seven chips.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, 1.f);
        final int labelMargins = Math.round(4.f * getContext().getResources().getDisplayMetrics().density);
        params.setMargins(labelMargins,labelMargins,labelMargins,labelMargins);
        label.setLayoutParams(params);

        // Replaces the default background set above when the model has this day selected.
        if(model.isDaySelected(weekday)) {
            label.setBackground(UiUtils.getDrawable(getContext(), R.drawable.datebackground_selected));
        }

        label.setOnClickListener(new DateChipClickListener(this, label, model));
        return label;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        View itemView = inflater.inflate(R.layout.reboot_schedule_item, container, false);
        ButterKnife.bind(this,itemView);
        return itemView;
    }
}
