/*
 * Edits one WeekdaySettings entry: start and end hours typed into two fields, day and night
 * timeouts picked in an IntervalPickerPage, and a copy action that writes all four values onto
 * every entry of weekdayGroup.weekdays before closing. Hour fields update the settings on each
 * text change and on the done key through parseHourInput. weekdaySettings must be set before
 * navigation or layout, and weekdayGroup before copy is tapped.
 */
package app.pages;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.control.AccessRight;
import app.control.TimeSchedule;
import app.control.Weekday;
import app.control.WeekdaySettings;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.text.DateFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

public class WeekdayOptionsPage extends Popover
{
	public WeekdaySettings weekdaySettings;
	public EditText startInput;
	public EditText endInput;
	public ViewGroup pageView;
	public AccessRight weekdayGroup;
	
	@Override
	public boolean updateNavigation(boolean animated)
	{
		if (super.updateNavigation(animated)) {
			ActionBarHelper actionBarController = getActionBarController();
			if (actionBarController != null) {
				actionBarController.resetActions(false, this);
				Weekday weekday = weekdaySettings.weekday;
				int weekdayIndex = TimeSchedule.MAX_WEEKDAYS;
				// The title is the weekday name taken from the default locale's weekday symbols.
				String title = TimeSchedule.getWeekdayName(DateFormatSymbols.getInstance().getWeekdays(), weekday);
				actionBarController.setTitleText(title);
				actionBarController.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
			}
			return true;
		}
		
		return false;
	}

	@Override
	public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	{
		Log2.log(this + "onCreateView");
		// The page is inflated without attaching and wrapped in a ScrollView; pageView keeps the
		// inner page so onPopupLayout can find its fields, and stays null until then.
		View page = layoutInflater.inflate(R.layout.network_weekday_options_page, viewGroup, false);
		ScrollView scrollView = new ScrollView(Casa.instance);
		scrollView.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
		scrollView.addView(page);
		pageView = (ViewGroup)page;
		return scrollView;
	}
	
	@Override
	public void onPopupLayout()
	{
		if (pageView == null) {
			return;
		}

		startInput = (EditText)pageView.findViewById(R.id.weekday_start);
		endInput = (EditText)pageView.findViewById(R.id.weekday_end);
		// Locale.US keeps the digits ASCII, so Integer.parseInt can read them back.
		startInput.setText(String.format(Locale.US, "%d", weekdaySettings.startHour));
		endInput.setText(String.format(Locale.US, "%d", weekdaySettings.endHour));
		startInput.addTextChangedListener(this);
		endInput.addTextChangedListener(this);
		startInput.setOnEditorActionListener(this);
		endInput.setOnEditorActionListener(this);
		UiUtils.styleEditText(Casa.instance, startInput);
		UiUtils.styleEditText(Casa.instance, endInput);
		View startLabel = pageView.findViewById(R.id.weekday_start_label);
		View endLabel = pageView.findViewById(R.id.weekday_end_label);
		View dayTimeout = pageView.findViewById(R.id.weekday_day_timeout);
		View nightTimeout = pageView.findViewById(R.id.weekday_night_timeout);
		View copyOptions = pageView.findViewById(R.id.weekday_copy);
		dayTimeout.setOnClickListener(this);
		nightTimeout.setOnClickListener(this);
		copyOptions.setOnClickListener(this);
		Casa.instance.ui.applyFilterToViews(new View[]{startLabel, endLabel, dayTimeout, nightTimeout}, true, false);
		((TextView)pageView.findViewById(R.id.weekday_day_timeout_detail)).setText(UiUtils.formatMinutes(weekdaySettings.dayTimeout, "\u221e"));
		((TextView)pageView.findViewById(R.id.weekday_night_timeout_detail)).setText(UiUtils.formatMinutes(weekdaySettings.nightTimeout, "\u221e"));
	}
	
	/**
	 * Negative input becomes positive and anything above 23 is clamped to 23, so "-5" stores 5 and
	 * "30" stores 23; text that is not a number, including empty text, leaves the stored hour
	 * unchanged.
	 */
	public final void parseHourInput(Editable hours)
	{
		String hourStr = hours.toString();
		int hourInt;
		
		try {
			hourInt = Math.abs(Integer.parseInt(hourStr));
		} catch (NumberFormatException e) {
			return;
		}
		
		// The target field is found by comparing the Editable's identity with each field's current
		// text.
		if (hours == startInput.getText()) {
			weekdaySettings.startHour = hourInt > 23 ? 23 : hourInt;
		} else if (hours == endInput.getText()) {
			weekdaySettings.endHour = hourInt > 23 ? 23 : hourInt;
		}
		
	}
	
	@Override
	public void onClick(View view)
	{
		if (view.getTag() == "back") {
			UiUtils.closePage(Casa.instance, parentPopover, this);
		} else {
			
			// Both timeout rows open the same picker; isDay chooses its title, its start value and
			// which timeout the listener updates.
			switch (view.getId()) {
				case R.id.weekday_day_timeout:
				case R.id.weekday_night_timeout: {
					Popover parent = parentPopover;
					String text = UI.previousNetworkName;
					Class<?> clazz = IntervalPickerPage.class;
					Popover popover = Popover.newPopover(clazz.getName(), parent, null, null);
					UI.openPage(popover, "IntervalPickerPage", true, true);
					IntervalPickerPage picker = (IntervalPickerPage)popover;
					boolean isDay = view.getId() == R.id.weekday_day_timeout;
					int title = isDay ? R.string.network_control_dayTimeTimeout : R.string.network_control_nightTimeTimeout;
					// The stored timeout is passed to the picker multiplied by 60.
					picker.configure(2, UiUtils.getString(Casa.instance, title), 0, 46740, (isDay ? weekdaySettings.dayTimeout : weekdaySettings.nightTimeout) * 60, false, null, new ValueSliderListener(this, isDay));
					break;
				}
				case R.id.weekday_copy: {
					// The current four values go onto every entry of the group; a null entry makes
					// requireNonNull throw.
					Iterator<WeekdaySettings> iterator = weekdayGroup.weekdays.iterator();
					
					while (iterator.hasNext()) {
						WeekdaySettings rightDay = iterator.next();
						Objects.requireNonNull(rightDay);
						rightDay.dayTimeout = weekdaySettings.dayTimeout;
						rightDay.nightTimeout = weekdaySettings.nightTimeout;
						rightDay.startHour = weekdaySettings.startHour;
						rightDay.endHour = weekdaySettings.endHour;
					}
					
					UiUtils.closePage(Casa.instance, parentPopover, this);
				}
			}
		}
	}
	
	@Override
	public void afterTextChanged(Editable editable)
	{
		parseHourInput(editable);
	}
	
	@Override
	public boolean onEditorAction(TextView textView, int action, KeyEvent event)
	{
		// The done key commits the same way a text change does; returning false leaves the action
		// to its default handling.
		if (action == EditorInfo.IME_ACTION_DONE) {
			parseHourInput(textView.getEditableText());
		}
		
		return false;
	}
}
