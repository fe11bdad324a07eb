/*
 * Edits a private copy of a unit's daylight settings. configure copies the three values and draws
 * the rows. A row tap opens a number picker, and its OK goes through setValue, which changes the
 * copy, marks it changed, redraws the rows and rebuilds the action bar so "done" appears. Only
 * "done" hands the copy to the unit; "back" closes without touching the unit.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

import app.control.DaylightSensorConfig;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * The daylight sensor settings of a lamp or sensor (layout parameter_list, one setting_item row
 * per value): sensitivity and tolerance from 1 to 10, and the calibration offset from 0 to 100.
 * A tap on a row picks its value; "done" stores the settings on the unit, which syncs them to the
 * network, and "back" drops the changes.
 */
public class DaylightSensorPage extends Popover {
    public Unit unit;
    /** The settings being edited, a copy until "done". */
    public DaylightSensorConfig config;
    public boolean changed;
    public ViewGroup listView;

    /** Edits config, or a copy of the unit's settings when config is null. */
    public void configure(Unit unit, DaylightSensorConfig config) {
        this.unit = unit;
        // With config null the unit's own settings are the source; copying field by field keeps
        // edits off that object until "done".
        DaylightSensorConfig source = config != null ? config : unit.getDaylightSensor();
        this.config = new DaylightSensorConfig();
        this.config.sensitivity = source.sensitivity;
        this.config.tolerance = source.tolerance;
        this.config.calibration = source.calibration;
        // Keeps "done" hidden until the user changes a value.
        changed = false;
        // Draws nothing while the view does not exist yet; onPopupLayout draws the rows once it
        // does.
        refreshList();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.debug(this + "onCreateView");
        View root = inflater.inflate(R.layout.parameter_list, container, false);
        listView = root.findViewById(R.id.parameter_list);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        }
        refreshList();
    }

    public final void refreshList() {
        if (listView == null || config == null) {
            return;
        }
        listView.removeAllViews();
        // "%.0f" shows the float rounded half up, so a sensitivity of 6.5 reads "7".
        addRow(R.string.daylight_sensitivity, String.format(Locale.US, "%.0f", config.sensitivity));
        addRow(R.string.daylight_tolerance, String.format(Locale.US, "%.0f", config.tolerance));
        addRow(R.string.daylight_calibration, String.valueOf(config.calibration));
    }

    public final void addRow(int labelId, String value) {
        View row = Casa.instance.getLayoutInflater().inflate(R.layout.setting_item, listView, false);
        ((TextView) row.findViewById(R.id.setting_label)).setText(labelId);
        ((TextView) row.findViewById(R.id.setting_value)).setText(value);
        // The label's string id doubles as the row id, so onClick can tell which value the row
        // edits.
        row.setId(labelId);
        row.setOnClickListener(this);
        listView.addView(row);
    }

    /** Lets the user pick the value of one row, within min and max. */
    public final void pickValue(int labelId, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(Casa.instance);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Clamps the start value into the range, so a stored calibration of 150 opens at 100.
        picker.setValue(Math.max(min, Math.min(max, value)));
        UiUtils.showDialog(Casa.instance, "DaylightValue", UiUtils.createDialogBuilder(Casa.instance, labelId, null, -1, null,
                R.string.btn_ok, (dialog, which) -> setValue(labelId, picker.getValue()),
                R.string.btn_cancel, null).setView(picker), true);
    }

    public final void setValue(int labelId, int value) {
        if (labelId == R.string.daylight_sensitivity) {
            config.sensitivity = value;
        } else if (labelId == R.string.daylight_tolerance) {
            config.tolerance = value;
        } else if (labelId == R.string.daylight_calibration) {
            config.calibration = value;
        }
        // Set even when the picked value equals the old one, so "done" then appears anyway.
        changed = true;
        refreshList();
        // Rebuilds the bar so "done" shows after the first change.
        updateNavigation(false);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.label_daylight_sensor);
                Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", back, this, true);
                if (changed) {
                    bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The tags are the literals given to setLeftText and setRightText in updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() == "done") {
            // The unit takes the edited copy itself, not its values.
            unit.daylightSensor = config;
            unit.notifyChanged(true, false);
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getId() == R.string.daylight_sensitivity) {
            // Math.round gives the picker an int start, so 6.5 opens at 7; the stored float
            // changes only if OK is pressed.
            pickValue(R.string.daylight_sensitivity, 1, 10, Math.round(config.sensitivity));
        } else if (view.getId() == R.string.daylight_tolerance) {
            pickValue(R.string.daylight_tolerance, 1, 10, Math.round(config.tolerance));
        } else if (view.getId() == R.string.daylight_calibration) {
            pickValue(R.string.daylight_calibration, 0, 100, config.calibration);
        }
    }
}
