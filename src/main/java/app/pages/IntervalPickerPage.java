/*
 * Popover page for picking a duration with hour, minute and second pickers, optionally above a
 * dimmer slider for a scene entry's level. configure is expected to run before layout, since
 * onPopupLayout reads the mode, limits and entry to build and bound the pickers. Picker changes
 * and recent-interval taps all pass through setSelectedSeconds, which clamps to the configured
 * range and writes the clamped value back to the pickers. Done copies the edited level to the
 * original entry, reports the seconds to the callback and puts them at the front of the domain's
 * recent list; Cancel and Done both close the page.
 */
package app.pages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.control.ColorControl;
import app.control.ConditionDialogModel;
import app.control.Scene;
import app.control.SceneEntry;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.model.Domain;
import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class IntervalPickerPage extends Popover implements NumberPicker.OnValueChangeListener {

    /**
     * Receives the chosen seconds on Done; when null, Done still copies the level and closes the
     * page but records no recent interval.
     */
    public IntegerCallback callback;
    public String title;
    /**
     * Upper bound used by setSelectedSeconds; it also sets the hour and minute picker ranges and
     * filters the recent intervals.
     */
    public int maxSeconds;
    public int minSeconds;
    /**
     * Last clamped value; the pickers start at it when the layout is built.
     */
    public int selectedSeconds;

    /// mode: 1 = mm:ss, 2 = hh:mm, any other value = hh:mm:ss
    public int mode = 1;

    public View rootView;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public NumberPicker secondsPicker;
    public View recentHolder;
    /**
     * Whether Done starts enabled; markDone turns it on after the first change.
     */
    public boolean doneEnabled;

    /// Copy of scene entry from which the level is picked
    public SceneEntry currentValue;
    /// Scene entry possibly holding the original level
    public SceneEntry originalValue;

    /**
     * Only inflates the layout; the pickers are found and wired later in onPopupLayout.
     */
    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = UiUtils.inflatePage(Casa.instance, inflater, R.layout.interval_picker_page, container);
        return rootView;
    }

    @Override
    public boolean updateNavigation(boolean historyChanged) {
        // The action bar is set up only when the base class accepts the update; Cancel is always
        // enabled while Done follows doneEnabled.
        if (super.updateNavigation(historyChanged)) {
            ActionBarHelper actionBar = getActionBarController();

            if (actionBar != null) {
                actionBar.setTitleText(title);
                actionBar.resetActions(false, this);
                actionBar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_cancel), "cancel", null, this, Boolean.TRUE);
                actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, doneEnabled);
            }

            return true;
        }

        return false;
    }

    /**
     * Sets both the action bar button and doneEnabled, so a later updateNavigation keeps Done
     * enabled.
     */
    public void markDone() {
        ActionBarHelper actionBar = getActionBarController();

        if (actionBar != null) {
            actionBar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, Boolean.TRUE);
        }

        doneEnabled = true;
    }

    @Override
    public void onPopupLayout() {
        // Layout can be requested before the view exists; nothing is built then.
        if (rootView == null) {
            return;
        }

        final TextView header = (TextView) rootView.findViewById(R.id.interval_picker_header);
        // Initialize fixture control
        if (currentValue != null) {
            header.setText(title);

            JSONObject dimmerDef = null;
            // setValue writes the slider level into the copied entry and all levels of its scene,
            // then enables Done; the original entry is changed only by Done.
            ConditionDialogModel model = new ConditionDialogModel(currentValue) {
                @Override
                public void setValue(float f) {
                    entry.level = f;

                    if (entry.scene != null) {
                        entry.scene.setAllLevels(f);
                    }

                    markDone();
                }
            };
            // The dimmer definition is a fixed JSON literal; if parsing it fails, the method
            // returns before any picker is set up.
            try {
                dimmerDef = new JSONObject("{\"type\":\"dimmer\"}");
            }
            catch (Exception e) {
                Log2.error(this + " buildView: fake " + e, e);
                return;
            }
            ColorControl control = ColorControl.create(Casa.instance, dimmerDef);
            LinearLayout layout = (LinearLayout) Casa.instance.getLayoutInflater().inflate(control.getLayoutIds()[0], null);
            new FixtureControlView(null, control, layout, model, false, Casa.instance);

            ViewGroup parent = (ViewGroup) header.getParent();
            int pos = parent.indexOfChild(header);
            LinearLayout spacer = UiUtils.createSpacer(Casa.instance);

            // Inserting at pos, pos+1 and pos+2 pushes the header down, giving the order spacer,
            // slider, divider, header.
            parent.addView(spacer, pos);
            parent.addView(layout, pos + 1);
            parent.addView(UiUtils.createDivider(Casa.instance), pos + 2);

            layout.setBackgroundColor(Color.WHITE);

            Domain domain = Casa.instance.domain;
            Object[] observed = new Object[] {currentValue.scene};
            EventDispatcher dispatcher = domain.eventDispatcher;

            if (dispatcher != null) {
                // Registers this page with the domain's event dispatcher for the copy's scene;
                // skipped when the domain has no dispatcher.
                dispatcher.register(this, observed, 131072L);
            }
        }

        hourPicker = (NumberPicker) rootView.findViewById(R.id.hour_selector);
        minutePicker = (NumberPicker) rootView.findViewById(R.id.minute_selector);
        secondsPicker = (NumberPicker) rootView.findViewById(R.id.seconds_selector);

        // Mode 1 hides the hour picker, and setSelectedSeconds never sets it in this mode.
        if (mode == 1) {
            hourPicker.setVisibility(View.GONE);
            rootView.findViewById(R.id.hour_label).setVisibility(View.GONE);
        }
        else {
            hourPicker.setOnValueChangedListener(this);
            hourPicker.setMinValue(0);
            // For maxSeconds 7200 the hours range is 0 to 2.
            hourPicker.setMaxValue(maxSeconds / 3600);
        }

        minutePicker.setOnValueChangedListener(this);
        minutePicker.setMinValue(0);
        // For maxSeconds 600 the range is 0 to 10; for 5400 it is 0 to 59.
        minutePicker.setMaxValue((maxSeconds <= 3600) ? maxSeconds / 60 : 59); // Up to one hour the minutes are limited by the maximum

        // Mode 2 hides the seconds picker and its label and sets no range for it.
        if (mode == 2) {
            secondsPicker.setVisibility(View.GONE);
            rootView.findViewById(R.id.seconds_label).setVisibility(View.GONE);
        }
        else {
            secondsPicker.setOnValueChangedListener(this);
            secondsPicker.setMinValue(0);
            secondsPicker.setMaxValue(59);
        }

        // Must follow the range setup, because NumberPicker.setValue is limited by the current min
        // and max.
        setSelectedSeconds(selectedSeconds);

        recentHolder = rootView.findViewById(R.id.interval_recently_used_holder);

        if (recentHolder != null) {
            // Recent intervals are offered only online; in offline mode domain is null and the row
            // is hidden.
            final Domain domain = Casa.instance.isOfflineMode() ? null : Casa.instance.domain;
            ArrayList<Integer> recentIntervals;

            if (domain != null) {
                recentIntervals = new ArrayList<Integer>();

                // Only intervals within the allowed maximum are offered
                for (int seconds : domain.recentIntervals) {
                    if (seconds <= maxSeconds) {
                        recentIntervals.add(seconds);
                    }
                }
            }
            else {
                recentIntervals = null;
            }

            // An empty filtered list, e.g. when every recent interval exceeds maxSeconds, also
            // hides the row.
            if (recentIntervals != null && !recentIntervals.isEmpty()) {
                recentHolder.setVisibility(View.VISIBLE);

                LinearLayout recents = (LinearLayout) recentHolder.findViewById(R.id.interval_recently_used);
                recents.removeAllViews();

                for (int seconds : recentIntervals) {
                    View recentItem = Casa.instance.getLayoutInflater().inflate(R.layout.interval_picker_item, null);
                    TextView textView = (TextView) recentItem.findViewById(R.id.interval_picker_item_label);
                    // For 3725 seconds this gives 1 hour, 2 minutes and 5 seconds; zero parts are
                    // left out, so 120 shows only "2" with the minutes label.
                    int secs = seconds % 60;
                    int mins = (seconds / 60) % 60;
                    int hours = (seconds / 3600);
                    String strHours = UiUtils.getString(Casa.instance, R.string.time_hours);
                    String strMinutes = UiUtils.getString(Casa.instance, R.string.time_minutesShort);
                    String strSeconds = UiUtils.getString(Casa.instance, R.string.time_secondsShort);
                    StringBuilder label = new StringBuilder(20);

                    if (hours > 0) {
                        label.append(String.format(Locale.US, "%d %s", hours, strHours));
                    }

                    if (mins > 0) {
                        if (label.length() > 0) {
                            label.append("  ");
                        }

                        label.append(String.format(Locale.US, "%d %s", mins, strMinutes));
                    }

                    if (secs > 0) {
                        if (label.length() > 0) {
                            label.append("  ");
                        }

                        label.append(String.format(Locale.US, "%d %s", secs, strSeconds));
                    }

                    textView.setText(label.toString());
                    // The Integer tag is how onClick tells a recent item from the action bar
                    // buttons.
                    recentItem.setTag(seconds);
                    recentItem.setOnClickListener(this);
                    recents.addView(recentItem);
                }
            }
            else {
                recentHolder.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSceneChanged(Scene scene) {
        // Only changes to the edited copy's scene count; they re-run onValueChange, which enables
        // Done and re-clamps the picker values.
        if (currentValue != null && currentValue.scene == scene) {
            onValueChange(null, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {
        Log2.debug(this + "onClick " + v);

        // Tags are compared by reference, matching the literal strings passed to the action bar;
        // Cancel falls through to the close below.
        if (v.getTag() == "cancel") {
        }
        else if (v.getTag() == "done") {
            // The slider edited a copy; only here does its level reach the original entry, so
            // Cancel leaves the original unchanged.
            if (currentValue != null) {
                originalValue.level = currentValue.level;
            }

            if (callback != null) {
                // Reads the pickers rather than selectedSeconds and then clamps, e.g. 1 h, 2 min
                // and 5 s give 3725.
                int secondsResult = (hourPicker.getValue() * 3600) + (minutePicker.getValue() * 60) + secondsPicker.getValue();

                setSelectedSeconds(secondsResult);
                callback.onValue(selectedSeconds);

                // Write to recent history
                Domain domain = Casa.instance.domain;
                List<Integer> recent = domain.recentIntervals;
                Integer seconds = Integer.valueOf(selectedSeconds);

                // remove(Object) drops any earlier occurrence of this value, so it appears once at
                // the front; the list is then cut to seven entries and saved with the domain.
                recent.remove(seconds);
                recent.add(0, seconds);

                while (recent.size() > 7) {
                    recent.remove(recent.size() - 1);
                }

                domain.save();
            }
        }
        else {
            // Any other view is a recent item; its seconds are applied and Done enabled, and the
            // method returns without closing the page.
            if (v.getTag() instanceof Integer) {
                setSelectedSeconds(((Integer) v.getTag()).intValue());
                onValueChange(null, 0, 0);
            }
            return;
        }

        // Remove after cancel or done
        UiUtils.closePage(Casa.instance, parentPopover, this);
    }

    /// Configure the picker
    public void configure(int mode, String title, int minSeconds, int maxSeconds, int seconds, boolean doneEnabled, SceneEntry value, IntegerCallback callback) {
        // Only stores values; nothing is drawn until onPopupLayout. A null value keeps any entries
        // from an earlier configure.
        this.title = title;
        this.maxSeconds = maxSeconds;
        this.minSeconds = minSeconds;
        selectedSeconds = seconds;
        this.doneEnabled = doneEnabled;
        this.callback = callback;

        if (value != null) {
            originalValue = value;
            // The slider works on a copy so that Cancel can discard a level change.
            currentValue = value.copy();
        }

        this.mode = mode;
    }

    /**
     * Clamps to minSeconds..maxSeconds, e.g. with 10..600, 5 becomes 10 and 900 becomes 600; it
     * writes to the pickers, so it needs them to be found first.
     */
    public final void setSelectedSeconds(int seconds) {
        selectedSeconds = Math.min(Math.max(minSeconds, seconds), maxSeconds);

        int minuteLimit = 60;

        if (mode == 1) {
            // In mm:ss mode with maxSeconds 3600, selecting 3600 shows 60 minutes instead of
            // wrapping to 0; below the maximum, minutes wrap at 60.
            minuteLimit = (selectedSeconds == maxSeconds) ? 61 : 60;
        }
        else {
            // Other modes show whole hours, e.g. 3725 gives 1 and the minutes show 2.
            hourPicker.setValue(selectedSeconds / 3600);
        }

        minutePicker.setValue((selectedSeconds / 60) % minuteLimit);
        secondsPicker.setValue(selectedSeconds % 60);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log2.debug(this + " picker " + picker + " old " + oldVal + " new " + newVal);

        // Any picker movement enables Done before the combined value is re-clamped.
        markDone();

        int secondsResult = (hourPicker.getValue() * 3600) + (minutePicker.getValue() * 60) + secondsPicker.getValue();

        setSelectedSeconds(secondsResult);
    }
}
