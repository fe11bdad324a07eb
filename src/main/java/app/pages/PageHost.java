package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.AccessRole;
import app.control.Network2;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The wall switches of the current network (More tab). A tap on a switch asks for the manager
 * role and then opens the switch's lamp page (OpenUnitCallback). While EnOcean barcodes are on
 * (feedback command "#barcode"), "add" opens AddUnitPage, which adds a switch by its code.
 */
public class PageHost extends Popover {
    public Network2 network;
    /** The switches in the list, in its order. */
    public final List<Unit> shownUnits = new ArrayList<>();
    public LinearLayout listView;
    public View emptyView;
    /** True while an identify started from this page waits for its answer; UnitIdentifyListener clears it. */
    public boolean identifyPending;

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        View root = inflater.inflate(R.layout.switch_list_page, container, false);
        listView = root.findViewById(R.id.switch_list);
        emptyView = root.findViewById(R.id.switch_list_empty);
        return root;
    }

    @Override
    public void onPopupLayout() {
        View root = getView();
        if (root == null) {
            return;
        }
        root.setBackgroundColor(UiUtils.getColor(Casa.instance, R.color.lightbackground));
        if (network == null) {
            network = Casa.instance.domain.currentNetwork;
        }
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1L);
        }
        reloadList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Casa.instance.domain.removeListener(this);
    }

    /** True for the units the list shows: here the switches. */
    public boolean shows(Unit unit) {
        return unit.fixtureType != null && unit.isSwitchLike();
    }

    /** Lists the units of the network that the page shows, one row each. */
    public void reloadList() {
        if (listView == null) {
            return;
        }
        listView.removeAllViews();
        shownUnits.clear();
        if (network != null) {
            for (Unit unit : network.getUnits()) {
                if (shows(unit)) {
                    shownUnits.add(unit);
                }
            }
        }
        for (Unit unit : shownUnits) {
            View row = ScenePickerPage.createSceneItem(Casa.instance, unit, this, false, true);
            row.setBackgroundResource(R.drawable.row_background);
            listView.addView(row);
        }
        emptyView.setVisibility(shownUnits.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar != null) {
            bar.resetActions(false, this);
            bar.setTitle(R.string.label_more_wallswitches);
            if (!Casa.instance.isTablet()) {
                bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                        UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
            }
            if (Casa.instance.domain.enoceanBarcode) {
                bar.setRightButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, true);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        } else if (view.getTag() == "add") {
            UI.openPage(Popover.newPopover(AddUnitPage.class.getName(), parentPopover, null, null), "AddUnitPage", true, true);
        } else if (view.getTag() instanceof Unit && network != null) {
            network.requestRole(AccessRole.RoleManager, new OpenUnitCallback(this, view));
        }
    }

    @Override
    public void onUnitAdded(Unit unit) {
        if (unit != null && unit.controller == network) {
            reloadList();
        }
    }

    @Override
    public void onUnitRemoved(Unit unit) {
        if (unit != null && unit.controller == network) {
            reloadList();
        }
    }

    @Override
    public void onUnitChanged(Unit unit) {
        if (shownUnits.contains(unit)) {
            reloadList();
        }
    }
}
