package app.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.control.BitmapSource;
import app.control.Network2;
import app.control.Scene;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * The daylight setting of a scene (scene settings, "Daylight"): the daylight sensor whose light
 * level the scene's lamps follow. The scene stores the sensor's unit id as its daylight setting,
 * 0 for none. The sensor is picked from a list (ListUpdateListener) or stepped through with a
 * picker (IndexChangeHandler, index 0 for none). Layout parameter_list with one setting_item row.
 */
public class DaylightSettingsPage extends Popover {
    public SceneFragment parentPage;
    public Scene scene;
    /** The sensors that can serve the scene, in list order. */
    public final List<Unit> sensors = new ArrayList<>();
    /** The sensor picked, at most one. */
    public final List<BitmapSource> items = new ArrayList<>();
    public ViewGroup listView;
    public TextView valueText;

    /** The setting as a text: the sensor's name, or "Off" for none. */
    public static String describeDaylight(Casa casa, int setting) {
        Network2 network = casa.domain.currentNetwork;
        Unit sensor = setting > 0 && network != null ? network.findUnitById(setting) : null;
        return sensor != null ? sensor.name() : UiUtils.getString(casa, R.string.btn_disabled);
    }

    public void bindScene(SceneFragment parent) {
        parentPage = parent;
        scene = parent.scene;
        loadSensors();
    }

    /** Shown inside a scene page: takes that page's scene. */
    public void onBeforeShow(SceneFragment parent) {
        bindScene(parent);
    }

    public final void loadSensors() {
        sensors.clear();
        items.clear();
        Network2 network = scene != null ? scene.network : null;
        if (network == null) {
            return;
        }
        for (Unit unit : network.getUnits()) {
            if (SensorListPage.isSensor(unit)) {
                sensors.add(unit);
                if (unit.deviceId == scene.getDaylightSetting()) {
                    items.add(unit);
                }
            }
        }
    }

    /** Index 0 is no sensor, index i the i-th sensor of the list. */
    public void setSelectedIndex(int index) {
        items.clear();
        if (index > 0 && index <= sensors.size()) {
            items.add(sensors.get(index - 1));
        }
        refreshContent();
    }

    public String getLabel() {
        return scene != null ? describeDaylight(Casa.instance, scene.getDaylightSetting()) : null;
    }

    /** Stores the picked sensor on the scene and shows it. */
    public void refreshContent() {
        if (scene == null) {
            return;
        }
        int setting = !items.isEmpty() && items.get(0) instanceof Unit ? ((Unit) items.get(0)).deviceId : 0;
        if (setting != scene.daylight) {
            Log2.debug(this + " daylight " + scene.daylight + " -> " + setting);
            scene.daylight = setting;
            scene.markChanged();
        }
        if (valueText != null) {
            valueText.setText(UiUtils.orDefault(getLabel(), ""));
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.parameter_list, container, false);
        listView = root.findViewById(R.id.parameter_list);
        View row = inflater.inflate(R.layout.setting_item, listView, false);
        ((TextView) row.findViewById(R.id.setting_label)).setText(R.string.label_daylight_sensor);
        valueText = row.findViewById(R.id.setting_value);
        row.setOnClickListener(this);
        row.setOnLongClickListener(view -> {
            showIndexPicker();
            return true;
        });
        listView.addView(row);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        }
        if (valueText != null) {
            valueText.setText(UiUtils.orDefault(getLabel(), ""));
        }
    }

    /** Steps through none and the sensors with a number picker. */
    public final void showIndexPicker() {
        String[] labels = new String[sensors.size() + 1];
        labels[0] = UiUtils.getString(Casa.instance, R.string.btn_disabled);
        int selected = 0;
        for (int i = 0; i < sensors.size(); i++) {
            labels[i + 1] = sensors.get(i).name();
            if (items.contains(sensors.get(i))) {
                selected = i + 1;
            }
        }
        NumberPicker picker = new NumberPicker(Casa.instance);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(selected);
        IndexChangeHandler handler = new IndexChangeHandler(this);
        UiUtils.showDialog(Casa.instance, "DaylightSensor", UiUtils.createDialogBuilder(Casa.instance,
                R.string.label_daylight_sensor, null, -1, null, R.string.btn_ok,
                (dialog, which) -> handler.onValue(picker.getValue()), R.string.btn_cancel, null).setView(picker), true);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.label_daylight);
                Drawable back = UiUtils.getDrawable(Casa.instance, R.drawable.icon_back);
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back", back, this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        }
        // The sensor row: pick one sensor, or none, from the network's sensors.
        Popover popover = Popover.newPopover(ScenePickerPage.class.getName(), parentPopover, null, null);
        UI.openPage(popover, "DaylightSensorSelectPage", true, true);
        ((ScenePickerPage) popover).setScenes(sensors, new ArrayList<>(items), 1, false, false, new ListUpdateListener(this));
    }
}
