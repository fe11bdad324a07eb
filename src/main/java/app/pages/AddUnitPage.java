/*
 * Lets the user add units described by a code to a network and pick the fixture template those
 * units get. refreshList rebuilds three rows, and onClick tells them apart by the label's string
 * id: scanning goes through a camera permission request, typing goes through a dialog whose OK
 * calls addUnit, and the template row opens AppearancePage. addUnit finds the new units by
 * comparing the unit list before and after the network reads the code, then sets the template on
 * each new one. network falls back to the current network when the page is laid out, and the
 * template is shown and applied only when it is set.
 */
package app.pages;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.control.FixtureInfo;
import app.control.Network2;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

/**
 * Adds a unit without Bluetooth (an EnOcean switch) to a network by its code, as printed on the
 * device: "&lt;product&gt;ID&lt;address&gt;OOB&lt;key&gt;". The code is scanned (camera or Dolphin scanner,
 * BarcodeScanAction) or typed. New units take the fixture template last used (lastFixtureId,
 * which LastFixtureIdHandler keeps, and applyFixture). Layout parameter_list with one
 * setting_item per action.
 */
public class AddUnitPage extends Popover {
    /** Id of the fixture template used last, kept in the data dir as "templateId". */
    public static int lastFixtureId;

    /**
     * Null until onPopupLayout fills it with the current network, unless something set it first;
     * while it is null, addUnit returns at once and the template row does nothing.
     */
    public Network2 network;
    /**
     * Fixture set on each newly added unit; while it is null, new units stay as the network made
     * them and the template row shows "-".
     */
    public FixtureInfo template;
    public ViewGroup listView;

    /** Takes fixture as the template of the next units added. */
    public void applyFixture(FixtureInfo fixture) {
        template = fixture;
        refreshList();
    }

    /**
     * Adds the unit the code describes. A code the network already has, or one it cannot read,
     * adds nothing; the user is told either way.
     */
    public void addUnit(String code) {
        if (network == null || !UiUtils.hasText(code)) {
            return;
        }
        // Snapshot of the units taken before the code is read, so the units it added can be
        // counted afterwards; for example, 4 units before and 5 after gives added = 1.
        List<Unit> before = new ArrayList<>(network.getUnits());
        // The code is trimmed so that surrounding whitespace from a scan or from typing is not
        // passed on.
        network.addUnitFromAddress(code.trim(), 0, null, network.isDemoNetwork());
        int added = 0;
        for (Unit unit : network.getUnits()) {
            if (!before.contains(unit)) {
                added++;
                if (template != null) {
                    unit.setFixtureType(template);
                }
            }
        }
        Log2.log(this + " added " + added + " units from code");
        Toast.makeText(Casa.instance, added > 0 ? R.string.addUnit_added : R.string.addUnit_notAdded, Toast.LENGTH_SHORT).show();
        // Listeners hear of a change only when a unit was really added; a duplicate or unreadable
        // code leaves the network unchanged here.
        if (added > 0) {
            network.notifyChanged();
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        if (network == null) {
            network = Casa.instance.domain.currentNetwork;
        }
        refreshList();
    }

    public final void refreshList() {
        if (listView == null) {
            return;
        }
        listView.removeAllViews();
        addRow(R.string.addUnit_scan, null);
        addRow(R.string.addUnit_enterCode, null);
        addRow(R.string.addUnit_template, template != null ? template.getLabel() : "-");
    }

    public final void addRow(int labelId, String value) {
        View row = Casa.instance.getLayoutInflater().inflate(R.layout.setting_item, listView, false);
        ((TextView) row.findViewById(R.id.setting_label)).setText(labelId);
        ((TextView) row.findViewById(R.id.setting_value)).setText(value != null ? value : "");
        // The label's string id doubles as the row id, which is how onClick tells the three rows
        // apart.
        row.setId(labelId);
        row.setOnClickListener(this);
        listView.addView(row);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (super.updateNavigation(completed)) {
            ActionBarHelper bar = getActionBarController();
            if (bar != null) {
                bar.resetActions(false, this);
                bar.setTitle(R.string.addUnit_title);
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
        } else if (view.getId() == R.string.addUnit_scan) {
            // The scan is handed to BarcodeScanAction through a request for the camera permission.
            Casa.instance.requestPermissions(new BarcodeScanAction(this, false), new String[]{Manifest.permission.CAMERA});
        } else if (view.getId() == R.string.addUnit_enterCode) {
            EditText field = new EditText(Casa.instance);
            UiUtils.styleEditText(Casa.instance, field);
            field.setSingleLine(true);
            UiUtils.showDialog(Casa.instance, "AddUnitCode", UiUtils.createDialogBuilder(Casa.instance,
                    R.string.addUnit_enterCode, null, -1, null, R.string.btn_ok,
                    (dialog, which) -> addUnit(field.getText().toString()), R.string.btn_cancel, null).setView(field), true);
        } else if (view.getId() == R.string.addUnit_template && network != null) {
            Popover popover = Popover.newPopover(AppearancePage.class.getName(), parentPopover, null, null);
            veldenia.ambi.pages.UI.openPage(popover, "AppearanceSelectionPage", true, true);
            // Distinct ids of the EnOcean switch fixtures already in the network, each listed once
            // however many units use it, go to the selection page; the chosen fixture's id is
            // passed to LastFixtureIdHandler as a string.
            List<Integer> ids = new ArrayList<>();
            for (Unit unit : network.getUnits()) {
                FixtureInfo fixture = unit.getFixtureInfo();
                if (fixture != null && fixture.isEnOceanSwitch() && !ids.contains(fixture.id)) {
                    ids.add(fixture.id);
                }
            }
            ((AppearancePage) popover).setItems(template, R.string.addUnit_template, ids,
                    info -> new LastFixtureIdHandler(this).onReadComplete(true, String.valueOf(info.id)), false);
        }
    }
}
