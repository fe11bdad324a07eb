package app.control;

import android.graphics.Bitmap;

import app.util.Log2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tile of a network's grid: the root, a unit, a group of tiles, or the all-units and nearby
 * tiles. index is the place among the parent's children, position the place a new tile asks
 * for when it is inserted. Stored as "grid" in the network file: "type" (CellType ordinal),
 * "index", "position", "label", "groupID", "unitID" and "cells", the children.
 */
public class Cell implements BitmapSource, ColorSource2 {
    public final Network2 network;
    public CellType type;
    public Cell parent;
    public int index;
    public int position;
    public Unit unit;
    public String label;
    public int groupId;
    public final List<Cell> children = new ArrayList<>();

    /**
     * A new group gets a free group id of the network.
     */
    public Cell(Network2 network, CellType type) {
        this(network, type, type == CellType.CellTypeGroup);
    }

    /**
     * The tile of one unit.
     */
    public Cell(Unit unit) {
        this(unit.controller, CellType.CellTypeUnit, false);
        this.unit = unit;
        this.position = unit.position;
    }

    private Cell(Network2 network, CellType type, boolean newGroup) {
        this.network = network;
        this.type = type;
        if (newGroup && network != null) {
            this.groupId = network.allocateGroupId();
        }
    }

    /**
     * Reads what toJson writes into this cell and its children. Unit tiles find their unit by
     * id; one whose unit is gone keeps a null unit.
     */
    public void loadFromJson(JSONObject json) {
        CellType cellType = CellType.fromOrdinal(json.optInt("type", this.type.ordinal()));
        if (cellType != null) {
            this.type = cellType;
        }
        this.index = json.optInt("index");
        this.position = json.optInt("position");
        this.label = json.optString("label", null);
        this.groupId = json.optInt("groupID");
        int unitId = json.optInt("unitID");
        this.unit = unitId > 0 && this.network != null ? this.network.findUnitById(unitId) : null;
        this.children.clear();
        JSONArray cells = json.optJSONArray("cells");
        if (cells != null) {
            for (int i = 0; i < cells.length(); i++) {
                JSONObject childJson = cells.optJSONObject(i);
                if (childJson != null) {
                    Cell child = new Cell(this.network, CellType.CellTypeUnit, false);
                    child.loadFromJson(childJson);
                    child.parent = this;
                    this.children.add(child);
                }
            }
        }
        sortChildren();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", this.type.ordinal());
            json.put("index", this.index);
            json.put("position", this.position);
            if (this.label != null) {
                json.put("label", this.label);
            }
            json.put("groupID", this.groupId);
            json.put("unitID", this.unit != null ? this.unit.deviceId : 0);
            JSONArray cells = new JSONArray();
            for (Cell child : getChildren()) {
                cells.put(child.toJson());
            }
            json.put("cells", cells);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * @return a copy of the children in index order
     */
    public List<Cell> getChildren() {
        synchronized (this.children) {
            return new ArrayList<>(this.children);
        }
    }

    public int getChildCount() {
        return this.children.size();
    }

    /**
     * @return the index after the last child
     */
    public int nextIndex() {
        int next = 0;
        for (Cell child : getChildren()) {
            next = Math.max(next, child.index + 1);
        }
        return next;
    }

    /**
     * Moves child here from wherever it was, at its own index.
     */
    public void addChild(Cell child, boolean notify) {
        if (child.parent != null && child.parent != this) {
            child.parent.detach(child);
        }
        child.parent = this;
        synchronized (this.children) {
            if (!this.children.contains(child)) {
                this.children.add(child);
            }
        }
        sortChildren();
        changed(notify);
    }

    /**
     * Adds cell where its position puts it among the children, then numbers the children again
     * from 0.
     */
    public void insertCell(Cell cell, boolean notify) {
        if (cell.parent != null && cell.parent != this) {
            cell.parent.detach(cell);
        }
        cell.parent = this;
        synchronized (this.children) {
            this.children.remove(cell);
            int at = this.children.size();
            for (int i = 0; i < this.children.size(); i++) {
                if (this.children.get(i).position > cell.position) {
                    at = i;
                    break;
                }
            }
            this.children.add(at, cell);
            for (int i = 0; i < this.children.size(); i++) {
                this.children.get(i).index = i;
            }
        }
        changed(notify);
    }

    public void setPosition(int position, boolean notify) {
        if (position != this.position) {
            this.position = position;
            changed(notify);
        }
    }

    public void moveTo(int index, boolean notify) {
        if (index != this.index) {
            this.index = index;
            if (this.parent != null) {
                this.parent.sortChildren();
            }
            changed(notify);
        }
    }

    /**
     * A detached cell leaves its parent's children but stays intact, ready to be added
     * elsewhere. Attaching again puts it back into its parent's children.
     */
    public void setDetached(boolean detached) {
        Cell owner = this.parent;
        if (owner == null) {
            return;
        }
        if (detached) {
            owner.detach(this);
        } else {
            owner.addChild(this, false);
        }
    }

    /**
     * Takes this cell out of the grid.
     */
    public void remove(boolean notify) {
        Cell owner = this.parent;
        if (owner != null) {
            owner.detach(this);
            this.parent = null;
            changed(notify);
        }
    }

    private void detach(Cell child) {
        synchronized (this.children) {
            this.children.remove(child);
        }
    }

    private void sortChildren() {
        synchronized (this.children) {
            Collections.sort(this.children, (a, b) -> Integer.compare(a.index, b.index));
        }
    }

    private void changed(boolean notify) {
        if (notify && this.network != null) {
            this.network.notifyChanged();
        }
    }

    /**
     * Numbers the children from start in their current order, and their children from 0.
     */
    public void layout(int start, boolean notify) {
        int next = start;
        for (Cell child : getChildren()) {
            child.index = next++;
            child.layout(0, false);
        }
        changed(notify);
    }

    public void setLabel(String label) {
        if (label == null ? this.label != null : !label.equals(this.label)) {
            this.label = label;
            changed(true);
        }
    }

    /**
     * @return the first cell of this type among the children, and with recursive also among
     *         their children
     */
    public Cell findCellByType(CellType type, boolean recursive) {
        for (Cell child : getChildren()) {
            if (child.type == type) {
                return child;
            }
            if (recursive) {
                Cell found = child.findCellByType(type, true);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the tile of unit below this cell, or null
     */
    public Cell findCellForUnit(Unit unit) {
        for (Cell cell : getCellsNoRoot()) {
            if (cell.type == CellType.CellTypeUnit && cell.unit == unit) {
                return cell;
            }
        }
        return null;
    }

    /**
     * @return the cell below this one that is item, or the tile of item when it is a unit
     */
    public Cell findChild(Object item) {
        if (item == null) {
            return null;
        }
        for (Cell cell : getCellsNoRoot()) {
            if (cell == item || (item instanceof Unit && cell.unit == item)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * True for a group that holds unit; with a null unit, true for any group that holds a unit.
     */
    public boolean matches(Unit unit) {
        if (this.type != CellType.CellTypeGroup) {
            return false;
        }
        List<Unit> units = getChildUnits();
        return unit == null ? !units.isEmpty() : units.contains(unit);
    }

    /**
     * The units of the unit tiles below this cell, in grid order.
     */
    public List<Unit> getChildUnits() {
        ArrayList<Unit> units = new ArrayList<>();
        for (Cell cell : getCellsNoRoot()) {
            if (cell.type == CellType.CellTypeUnit && cell.unit != null) {
                units.add(cell.unit);
            }
        }
        return units;
    }

    /**
     * The units this tile controls: its unit, or the units of the tiles below it.
     */
    @Override
    public List<Unit> getUnits() {
        if (this.type == CellType.CellTypeUnit) {
            List<Unit> units = new ArrayList<>();
            if (this.unit != null) {
                units.add(this.unit);
            }
            return units;
        }
        return getChildUnits();
    }

    /**
     * This cell and every cell below it, parents before their children.
     */
    public List<Cell> getCellsList() {
        ArrayList<Cell> cells = new ArrayList<>();
        cells.add(this);
        for (Cell child : getChildren()) {
            cells.addAll(child.getCellsList());
        }
        return cells;
    }

    /**
     * Every cell below this one.
     */
    public List<Cell> getCellsNoRoot() {
        List<Cell> cells = getCellsList();
        cells.remove(0);
        return cells;
    }

    @Override
    public int getCount() {
        return getChildUnits().size();
    }

    @Override
    public String getIconPath() {
        return null;
    }

    /**
     * A unit tile shows its unit's name, other tiles their label.
     */
    @Override
    public String name() {
        if (this.type == CellType.CellTypeUnit && this.unit != null) {
            return this.unit.name();
        }
        return this.label != null ? this.label : "";
    }

    @Override
    public Bitmap getBitmap() {
        return this.unit != null ? this.unit.getBitmap() : null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String toString() {
        return "Cell(" + this.type + ", index=" + this.index + ", group=" + this.groupId + ", unit="
                + (this.unit != null ? this.unit.deviceId : 0) + ", children=" + this.children.size() + ")";
    }
}
