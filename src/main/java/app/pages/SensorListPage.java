/*
 * Sensor rows come from PageHost's list, which keeps the units that shows accepts; isSensor is the
 * test. In picker mode the checked sensors live in selected: configure fills it, row taps toggle
 * it, updateCheckmarks mirrors it onto the visible rows, and "done" hands a copy to
 * selectionCallback. Whether selectionCallback is set decides the mode everywhere: it switches on
 * the checkmarks, the "done" button and toggling by tap.
 */
package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.control.AccessRole;
import app.control.BitmapSource;
import app.control.FixtureType;
import app.control.Unit;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The sensors of the current network. Opened from the More tab it lists them, and a tap asks
 * for the manager role and opens the sensor's lamp page. Opened through configure (the linked
 * sensor of a lamp) it is a picker: taps check sensors (one only in mode 1) and "done" hands the
 * checked ones to the callback. Same list layout as the wall switch list (PageHost).
 */
public class SensorListPage extends PageHost {
    /**
     * Items are compared with contains, so a row is checked when its tag equals one of these
     * entries.
     */
    public final List<BitmapSource> selected = new ArrayList<>();
    /** 1 picks a single sensor; other values any number. */
    public int selectionMode;
    /** Set in picker mode only. */
    public ListCallback selectionCallback;

    /**
     * Makes the page a picker with the given sensors checked.
     */
    public void configure(List<BitmapSource> selection, int selectionMode, ListCallback callback) {
        // Mode and callback are set before the list reloads, so the reload already draws
        // checkmarks and the bar shows "done".
        this.selectionMode = selectionMode;
        this.selectionCallback = callback;
        this.selected.clear();
        if (selection != null) {
            for (BitmapSource item : selection) {
                // Null entries and repeats are skipped, so each sensor is held once.
                if (item != null && !this.selected.contains(item)) {
                    this.selected.add(item);
                }
                // In mode 1 the loop stops after the first entry, even a null or repeated one, so
                // at most one sensor starts checked.
                if (selectionMode == 1) {
                    break;
                }
            }
        }
        // Redraws the rows with the new checkmarks and puts back and "done" in the bar.
        reloadList();
        updateNavigation(false);
    }

    public static boolean isSensor(Unit unit) {
        // A unit without a fixture type never counts as a sensor.
        return unit.fixtureType != null
                && (unit.fixtureType.type == FixtureType.FixtureTypeBatterySensor || unit.fixtureType.hasSensorModes());
    }

    @Override
    public boolean shows(Unit unit) {
        return isSensor(unit);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.createChildView(inflater, container, savedInstanceState);
        ((TextView) emptyView).setText(R.string.sensors_emptyNote);
        return root;
    }

    @Override
    public void reloadList() {
        super.reloadList();
        updateCheckmarks();
    }

    public final void updateCheckmarks() {
        // Outside picker mode no checkbox is touched.
        if (listView == null || selectionCallback == null) {
            return;
        }
        // Only the rows the list holds as children right now are updated.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            ImageView checkbox = row.findViewById(R.id.scene_list_item_checkbox);
            if (checkbox == null) {
                continue;
            }
            if (selected.contains(row.getTag())) {
                // mutate gives this icon its own drawable state, so the color filter does not tint
                // other users of the same icon resource.
                Drawable drawable = UiUtils.getDrawable(Casa.instance, R.drawable.icon_checked).mutate();
                drawable.setColorFilter(UiUtils.highlightFilter);
                checkbox.setImageDrawable(drawable);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setImageDrawable(null);
                checkbox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        // When the base class declines, the bar is left as it is and false is passed on.
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(R.string.label_more_sensors);
            // The picker always gets back; the plain list from the More tab gets it only on
            // phones.
            if (selectionCallback != null || !Casa.instance.isTablet()) {
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            if (selectionCallback != null) {
                bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // The tags are compared by reference; this matches because the same string literals are
        // given to the bar, and Java interns literals.
        if (tag == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (tag == "done") {
            // The callback gets a copy, so later changes to selected do not reach it.
            selectionCallback.onSelected(new ArrayList<>(selected));
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (tag instanceof Unit && selectionCallback != null) {
            // A tap on a checked sensor unchecks it, so even mode 1 can end with nothing checked.
            if (selected.contains(tag)) {
                selected.remove(tag);
            } else {
                // In mode 1 the earlier pick is dropped first, so the check moves to the tapped
                // sensor.
                if (selectionMode == 1) {
                    selected.clear();
                }
                selected.add((Unit) tag);
            }
            updateCheckmarks();
        } else if (tag instanceof Unit && network != null) {
            final Unit unit = (Unit) tag;
            // The lamp page opens only if the manager role is granted; a refusal leaves the list
            // as it is.
            network.requestRole(AccessRole.RoleManager, granted -> {
                if (granted) {
                    Popover popover = Popover.newPopover(LampPage.class.getName(), parentPopover, null, null);
                    UI.openPage(popover, "UnitPage", true, true);
                    ((LampPage) popover).configure(unit, 3, null);
                }
            });
        }
    }
}
