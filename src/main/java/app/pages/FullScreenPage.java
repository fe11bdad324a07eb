package app.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.FragmentTransaction;

import veldenia.ambi.model.EventDispatcher;
import veldenia.ambi.pages.UI;
import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.control.AccessRole;
import app.control.Cell;
import app.control.CellType;
import app.control.Network2;
import app.control.Scene;
import app.control.Site;
import app.control.Unit;
import app.control.ValueRef;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of lamp cells: the Lamps tab of a network, the Networks tab of a site, an opened group,
 * the lamps of a scene, or a lamp picker. Each cell is a UnitView drawn on a unit_cell row. In
 * normal mode a tap switches a lamp; in edit mode a tap opens the lamp page; in the select modes
 * taps pick lamps and are reported to selectionListener.
 */
public class FullScreenPage extends Popover implements DeviceListener, FormListener {
    public Network2 network;
    public Site site;
    /** Cell whose children are shown; the network's grid when none is given. */
    public Cell cell;
    public Scene scene;
    public SceneFragment scenePage;
    public ViewMode viewMode = ViewMode.UnitViewModeNormal;
    /** Lamp picked in single-select mode. */
    public Unit selectedUnit;
    /** Lamp whose group is redrawn once to show it; cleared by that group's cell. */
    public Unit focusedItem;
    /** Lamps picked in the multiple-select modes (the scene members). */
    public final List<Unit> members = new ArrayList<>();
    public GridStyle gridStyle;
    /** Told about every picked (onDeviceRemoved) and dropped (onDeviceAdded) lamp. */
    public DeviceListener selectionListener;
    /** Grid page that opened this group page. */
    public FullScreenPage parentGrid;
    /** Cell view of the group shown by this page. */
    public UnitView groupUnitView;
    /** Cell view whose gesture continues on this page. */
    public UnitView pendingUnit;
    public boolean isClosing;

    public View contentView;
    public GridView gridView;
    public GridAdapter adapter;

    /**
     * Cell views of a grid. Each UnitView keeps its own row, so a row always shows the same cell.
     * Rows are bound with the page's mode, scene and selection; without a page (the small grid
     * inside a group cell) with the view's own.
     */
    public static class GridAdapter extends BaseAdapter {
        public final FullScreenPage page;
        public final List<UnitView> items = new ArrayList<>();

        public GridAdapter(FullScreenPage page) {
            this.page = page;
        }

        public List<UnitView> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitView unitView = items.get(position);
            ViewGroup row = unitView.rootView;
            if (row == null) {
                row = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_cell, parent, false);
            }
            if (page != null) {
                unitView.bindCell(unitView.cell, row, page.viewMode, page.scene, page.isSelected(unitView.cell), page);
            } else {
                unitView.bindCell(unitView.cell, row, unitView.viewMode, unitView.scene, unitView.selected,
                        unitView.selectionListener);
            }
            return row;
        }

        /** Stops every cell view from listening to model events; the views stay in the list. */
        public void detachItems() {
            for (UnitView item : items) {
                item.unbind();
            }
        }

        /** Takes the rows off the screen so the views can be shown again in another grid. */
        public void recycleItems() {
            for (UnitView item : items) {
                View row = item.rootView;
                if (row != null && row.getParent() instanceof ViewGroup) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
            }
        }

        /** Drops every cell view. */
        public void releaseItems() {
            detachItems();
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the children of cell; a null cell means the network's grid, or the networks of the
     * site when there is no network.
     */
    public void setContent(Network2 network, Site site, Cell cell) {
        this.network = network;
        this.site = site;
        this.cell = cell != null ? cell : network != null ? network.grid : null;
        reloadContent();
    }

    public void setViewMode(ViewMode mode) {
        viewMode = mode;
        if (adapter != null) {
            for (UnitView item : adapter.getItems()) {
                item.applyViewMode(mode);
            }
            adapter.notifyDataSetChanged();
        }
        if (isVisible()) {
            updateNavigation(false);
        }
    }

    public void setSelectedUnit(Unit unit) {
        selectedUnit = unit;
        focusedItem = unit;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the lamps of a scene for picking: the members start selected.
     */
    public void showUnits(List<Unit> units, Map<Unit, ValueRef> states, Cell cell) {
        members.clear();
        if (units != null) {
            members.addAll(units);
        }
        Log2.log(this + " showUnits " + members.size() + " states=" + (states != null ? states.size() : 0));
        setContent(cell != null ? cell.network : network, null, cell);
    }

    public void bindUnitView(UnitView view) {
        groupUnitView = view;
    }

    public void addUnitView(UnitView view) {
        pendingUnit = view;
        view.gridPage = this;
    }

    public boolean acceptsCell(Cell cell) {
        return gridStyle == null || gridStyle.accept(cell);
    }

    public boolean isSelected(Cell cell) {
        if (cell == null) {
            return false;
        }
        if (viewMode == ViewMode.UnitViewModeSelectSingle) {
            return selectedUnit != null && (cell.unit == selectedUnit || cell.findChild(selectedUnit) != null);
        }
        if (viewMode == ViewMode.UnitViewModeSelectMultiple || viewMode == ViewMode.UnitViewModeSelectMultipleFromRoot) {
            return cell.unit != null && members.contains(cell.unit);
        }
        return false;
    }

    /** Scene toolbar: picks every lamp of the grid. */
    public void selectAll() {
        setAllSelected(true, false);
    }

    /** Scene toolbar: drops every picked lamp. */
    public void deselectAll() {
        setAllSelected(false, false);
    }

    /** Scene toolbar: picks the lamps that are not picked and drops the others. */
    public void invertSelection() {
        setAllSelected(false, true);
    }

    /** The plus button of the scene toolbar picks every lamp. */
    public void onPlus() {
        selectAll();
    }

    /** The minus button of the scene toolbar drops every picked lamp. */
    public void onMinus() {
        deselectAll();
    }

    /**
     * Picks or drops the lamp cells in the select modes; each change reaches the listener through
     * the cell view.
     */
    public final void setAllSelected(boolean selected, boolean invert) {
        if (adapter == null || viewMode == ViewMode.UnitViewModeNormal || viewMode == ViewMode.UnitViewModeEdit) {
            return;
        }
        for (UnitView item : adapter.getItems()) {
            if (item.unit == null) {
                continue;
            }
            boolean want = invert ? !item.selected : selected;
            if (item.selected != want) {
                item.setSelectedState(want);
            }
        }
    }

    /** Shades the grid while a cell is dragged over it. */
    public void setDragHighlight(boolean on) {
        if (gridView != null) {
            gridView.setBackgroundColor(UiUtils.getColor(Casa.instance, on ? R.color.toolbarbg : R.color.transparent));
        }
    }

    /**
     * Builds one cell view per child cell: the networks of the site in site mode, the children of
     * the cell otherwise.
     */
    public void reloadContent() {
        if (gridView == null) {
            return;
        }
        List<Cell> cells = new ArrayList<>();
        if (cell != null) {
            cells.addAll(cell.getChildren());
        } else if (site != null) {
            // A network's cell sits in a parent cell that has no network; network.grid keeps none.
            Cell siteCell = new Cell(null, CellType.CellTypeRoot);
            for (Network2 n : site.networks) {
                siteCell.addChild(new Cell(n, CellType.CellTypeRoot), false);
            }
            cells.addAll(siteCell.getChildren());
        }
        if (adapter == null) {
            adapter = new GridAdapter(this);
            gridView.setAdapter(adapter);
        } else {
            adapter.releaseItems();
        }
        for (Cell c : cells) {
            UnitView view = new UnitView(gridView, this, Casa.instance, gridStyle);
            view.cell = c;
            adapter.getItems().add(view);
        }
        adapter.notifyDataSetChanged();
        View empty = contentView != null ? contentView.findViewById(R.id.grid_page_empty) : null;
        if (empty != null) {
            empty.setVisibility(cells.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Redraws every cell from the model. */
    public void refreshView() {
        if (adapter != null) {
            for (UnitView item : adapter.getItems()) {
                item.refresh();
            }
        }
    }

    /**
     * Leaves an opened group: the group page goes and the grid it came from is shown again. The
     * group page was added without a back stack entry, so it is removed directly.
     */
    public void closeGroupGrid() {
        if (isClosing) {
            return;
        }
        isClosing = true;
        FullScreenPage parent = parentGrid;
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.remove(this);
            if (parent != null && parent.isDetached()) {
                transaction.attach(parent);
            }
            transaction.commit();
        }
        if (parent != null) {
            parent.refreshView();
        }
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log2.log(this + "onCreateView");
        contentView = inflater.inflate(R.layout.unit_grid_page, container, false);
        gridView = contentView.findViewById(R.id.grid_page_grid);
        adapter = null;
        UnitTouchListener touchListener = new UnitTouchListener(this);
        gridView.setOnTouchListener(touchListener);
        return contentView;
    }

    @Override
    public void onPopupLayout() {
        isClosing = false;
        EventDispatcher dispatcher = Casa.instance.domain.eventDispatcher;
        if (dispatcher != null) {
            dispatcher.register(this, null, -1L);
        }
        reloadContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Casa.instance.domain.removeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.releaseItems();
        }
        adapter = null;
        gridView = null;
        contentView = null;
    }

    @Override
    public boolean updateNavigation(boolean completed) {
        if (!super.updateNavigation(completed)) {
            return false;
        }
        ActionBarHelper bar = getActionBarController();
        if (bar == null) {
            return true;
        }
        // Inside a scene page the scene page owns the action bar.
        if (scenePage != null) {
            scenePage.updateActionBar(bar);
            return true;
        }
        // The tabs page sets the title and back button of its own tabs; only the edit button
        // belongs to the grid there.
        boolean tab = parentGrid == null && scenePage == null && viewMode != ViewMode.UnitViewModeSelectSingle
                && viewMode != ViewMode.UnitViewModeSelectMultipleFromRoot;
        if (!tab) {
            bar.resetActions(false, this);
            String title = cell != null && cell.type == CellType.CellTypeGroup ? cell.label
                    : UiUtils.getString(Casa.instance, R.string.tab_lamps_title);
            bar.setTitleText(title != null ? title : "");
            bar.setLeftText(UiUtils.getString(Casa.instance, R.string.btn_back), "back",
                    UiUtils.getDrawable(Casa.instance, R.drawable.icon_back), this, true);
        }
        if (viewMode == ViewMode.UnitViewModeEdit) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "done", null, this, true);
        } else if (viewMode == ViewMode.UnitViewModeNormal && network != null && network.isManager()) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_edit), "edit", null, this, true);
        } else if (viewMode == ViewMode.UnitViewModeSelectSingle) {
            bar.setRightText(UiUtils.getString(Casa.instance, R.string.btn_done_android), "close", null, this, true);
        } else if (viewMode == ViewMode.UnitViewModeNormal && network == null && cell == null && site != null
                && site.getAccessRole().includes(AccessRole.RoleManager)) {
            // The Networks tab of a site: its managers add networks to it.
            bar.setRightButton("", "add", UiUtils.getDrawable(Casa.instance, R.drawable.icon_add), this, true);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (tag == "edit") {
            setViewMode(ViewMode.UnitViewModeEdit);
        } else if (tag == "done") {
            setViewMode(ViewMode.UnitViewModeNormal);
            if (network != null) {
                network.markChanged();
            }
        } else if (tag == "add" && site != null) {
            Popover page = newPopover(FixtureSetupPage.class.getName(), null, null, null);
            UI.openPage(page, "SiteAddNetworkPage", true, true);
            ((FixtureSetupPage) page).bind(site);
        } else if (tag == "back" && parentGrid != null) {
            closeGroupGrid();
        } else if (tag == "back" || tag == "close") {
            UiUtils.closePage(Casa.instance, parentPopover, this);
        }
    }

    /**
     * A lamp was picked. In single-select mode it replaces the earlier pick.
     */
    @Override
    public void onDeviceRemoved(Unit unit) {
        if (viewMode == ViewMode.UnitViewModeSelectSingle) {
            if (selectedUnit != unit && adapter != null) {
                selectedUnit = unit;
                for (UnitView item : adapter.getItems()) {
                    if (item.unit != unit && item.selected) {
                        item.setSelectedState(false);
                    }
                }
            }
            selectedUnit = unit;
        } else if (unit != null && !members.contains(unit)) {
            members.add(unit);
        }
        if (selectionListener != null) {
            selectionListener.onDeviceRemoved(unit);
        }
    }

    /** A picked lamp was dropped again. */
    @Override
    public void onDeviceAdded(Unit unit) {
        if (unit == selectedUnit) {
            selectedUnit = null;
        }
        members.remove(unit);
        if (selectionListener != null) {
            selectionListener.onDeviceAdded(unit);
        }
    }

    /**
     * A lamp of the shown network came or went, or (no lamp) a dragged cell was dropped; the cells
     * are built again.
     */
    @Override
    public void onUnitAdded(Unit unit) {
        if (unit == null || unit.controller == network) {
            reloadContent();
        }
    }

    @Override
    public void onUnitRemoved(Unit unit) {
        if (unit != null && unit.controller == network) {
            reloadContent();
        }
    }

    @Override
    public void showHelp() {
        HelpDialog dialog = HelpDialog.create(Casa.instance, this);
        if (viewMode == ViewMode.UnitViewModeEdit) {
            dialog.addIconRow(R.drawable.icon_tap, R.string.help_lamps_edit_tap, UiUtils.highlightFilter);
            dialog.addTextRow(R.string.btn_done_android, R.string.help_lamps_edit_done);
        } else {
            dialog.addIconRow(R.drawable.icon_tap, R.string.help_lamps_tap, UiUtils.highlightFilter);
            dialog.addIconRow(R.drawable.icon_hold, R.string.help_lamps_hold, UiUtils.highlightFilter);
            dialog.addIconRow(R.drawable.icon_double_tap, R.string.help_lamps_double_tap_group, UiUtils.highlightFilter);
            if (network != null && network.isManager()) {
                dialog.addTextRow(R.string.btn_edit, R.string.help_lamps_edit);
            }
        }
        dialog.show(Casa.instance.getSupportFragmentManager(), "LampsHelp");
    }
}
