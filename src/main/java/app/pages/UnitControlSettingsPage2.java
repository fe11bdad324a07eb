/*
 * Lets the user pick the type of one ControlAction from a scrolling list. createChildView makes
 * the container. onPopupLayout inserts one row per controlTypes entry, or two dividers for a null
 * entry, and enables each row from the capabilities of the unit's controller. onClick stores the
 * tapped row's type in the control, notifies the parent settings page through updateChangedFlag,
 * and closes the page. control, controlTypes and controlPanel are dereferenced without checks, so
 * they must be set before layout and clicks.
 */
package app.pages;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.control.Cell;
import app.control.ControlAction;
import app.control.ControlActionType;
import app.control.FirmwareGrade;
import app.control.Unit;
import app.control.Network2;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import java.util.Iterator;

public class UnitControlSettingsPage2 extends Popover {

    /**
     * The action being edited. Its owner unit decides which types are enabled.
     */
    public ControlAction control;
    /**
     * Rows in display order, where a null entry stands for a divider pair.
     */
    public ControlActionType[] controlTypes;
    public ViewGroup container;
    public UnitControlSettingsPage controlPanel;
    public int unitId;
    /**
     * When null, the title is formatted from unitId and titleArg.
     */
    public String title;
    /**
     * Passed to bindControlTypeRow for each row.
     */
    public int unitIndex;
    public int titleArg;

    @Override
    public boolean updateNavigation(boolean resetActions) {
        if (super.updateNavigation(resetActions)) {
            ActionBarHelper actionBar = this.getActionBarController();

            if (actionBar != null) {
                String t = title;
                String str = t;

                if (str == null) {
                    str = UiUtils.formatTitle(Casa.instance, unitId, titleArg);
                }

                actionBar.setTitleText(str);
                actionBar.resetActions(false, this);

                actionBar.setLeftText(
                        UiUtils.getString(Casa.instance, R.string.btn_back),
                        "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back),
                        this,
                        Boolean.TRUE
                );
            }
            return true;
        }
        return false;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onPopupLayout() {
        // Null until createChildView has run.
        ViewGroup container = this.container;
        if (container == null) {
            return;
        }

        container.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));

        Unit unit = control.owner;
        // False when the unit or its fixtureType is null, so hasSmartSwitch is only called on a
        // typed unit.
        boolean hasSmartSwitch = (unit != null ? unit.fixtureType : null) != null && unit.hasSmartSwitch();

        Network2 controller = unit != null ? unit.controller : null;

        // With no controller, every capability flag below is false.
        boolean checkSettingsFlag = controller != null && controller.getTemperatureRange(null);
        boolean isControlEnabled = controller != null && controller.isControlEnabled();
        boolean hasChannels = controller != null && controller.hasAttributes();
        boolean hasAllowedScenes = controller != null && !controller.getUngroupedScenes(true).isEmpty();
        boolean hasGroups = controller != null && !controller.getGridCells().isEmpty();
        boolean isRegularGrade = controller != null && controller.grade == FirmwareGrade.FirmwareGradeRegular;

        // Rows go in after the container's first two children. index grows by one per added view,
        // which keeps the controlTypes order.
        int index = 2; // 从第2个位置开始插入内容
        ControlActionType[] controlTypes = this.controlTypes;
        int length = controlTypes.length;
        int i = 0;

        // i is advanced at the loop end, except in the skip case, which advances it itself before
        // continue.
        while (i < length) {
            ControlActionType type = controlTypes[i];
            boolean canEdit = true;

            if (type != null) {
                // Ordinals not listed keep canEdit true, so their rows are always clickable.
                switch (type.ordinal()) {
                    case 1:
                    case 9:
                        canEdit = hasSmartSwitch;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                        canEdit = hasAllowedScenes;
                        break;
                    case 6:
                    case 16:
                        canEdit = checkSettingsFlag;
                        break;
                    case 7:
                        canEdit = hasGroups;
                        break;
                    case 11:
                    case 12:
                    case 13:
                        canEdit = isControlEnabled && hasAllowedScenes;
                        break;
                    case 14:
                        canEdit = hasChannels;
                        break;
                    // Needs the settings flag and at least one grid cell whose matches(null) is
                    // true; with no cells it stays false.
                    case 15:
                        // checkSettingsFlag is only true with a non-null controller, so getGridCells()
                        // below always has one.
                        if (checkSettingsFlag) {
                            // 是否有任一 Cell 匹配
                            Iterator it = controller.getGridCells().iterator();
                            boolean found = false;
                            while (it.hasNext()) {
                                if (((Cell) it.next()).matches(null)) {
                                    found = true;
                                    break;
                                }
                            }
                            canEdit = found;
                        } else {
                            canEdit = false;
                        }
                        break;
                    case 17:
                        canEdit = isControlEnabled;
                        break;
                    case 18:
                        canEdit = isControlEnabled && hasGroups;
                        break;
                    case 19:
                        // Skipping here adds no row and leaves index unchanged, so the next row
                        // takes this slot.
                        if (isRegularGrade) {
                            // 常规固件不显示该类型
                            i++;
                            continue;
                        }
                        canEdit = hasAllowedScenes;
                        break;
                    default:
                        break;
                }

                // 在 container 中插入 UI 行
                View row = Casa.instance.getLayoutInflater().inflate(R.layout.unit_control_type, null);
                container.addView(row, index++);

                View typeView = row.findViewById(R.id.unit_control_type);

                // Disabled rows are still shown, just without a click listener.
                if (canEdit) {
                    typeView.setOnClickListener(this);
                }
                // onClick reads this tag back as the chosen type.
                typeView.setTag(type);

                UI ui = Casa.instance.ui;
                ui.applyFilterTo(typeView.findViewById(R.id.unit_control_type_icon), true, false);

                // 特殊处理：Absence 类型
                if (!isControlEnabled && type == ControlActionType.ControlActionTypeAbsence) {
                    // Only Absence rows get this footer, and only while control is disabled.
                    TextView footer = (TextView) row.findViewById(R.id.unit_control_type_footer);
                    footer.setVisibility(View.VISIBLE);
                    footer.setText(R.string.presenceSensor_config_footer_disabled);
                }

                // Receives the control's current type and canEdit along with the row's own type.
                UnitControlSettingsPage.bindControlTypeRow(
                        Casa.instance,
                        typeView,
                        type,
                        unitIndex,
                        control.getType(),
                        canEdit
                );

            } else {
                // 添加分隔线
                LinearLayout row = UiUtils.createDivider(Casa.instance);
                // For example, controlTypes [A, null, B] puts A at index 2, dividers at 3 and 4,
                // and B at 5.
                container.addView(row, index++);

                container.addView(UiUtils.createDivider(Casa.instance), index++);
            }
            i++;
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");

        ScrollView root = UiUtils.inflateScrollView(
                Casa.instance,
                inflater,
                container,
                R.layout.unit_control_settings_page,
                true
        );
        // The scroll view's first child is the container that rows are inserted into.
        this.container = (ViewGroup) root.getChildAt(0);

        return root;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
            return;
        }

        if (view.getId() == R.id.unit_control_type) {
            // Only unit_control_type views get this listener, so the tag is the ControlActionType
            // set in onPopupLayout.
            ControlActionType type = (ControlActionType) view.getTag();
            // The new type is applied at once, with no confirm step.
            control.setType(type);

            // The parent settings page is told of the change before this page closes.
            controlPanel.updateChangedFlag();

            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }

    @Override
    public String toString() {
        // Adds the edited control to the base description used in log lines.
        return super.toString() + "{control=" + control + "} ";
    }
}
