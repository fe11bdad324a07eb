package app.pages;

import app.control.Cell;
import app.control.Unit;

/**
 * Grid filter of the unit picker for a "control unit" action: accepts the cells of units that can
 * be controlled.
 */
public final class UnitGridStyleDefault implements GridStyle {
    public static final UnitGridStyleDefault INSTANCE = new UnitGridStyleDefault();

    @Override
    public final boolean accept(Cell cell) {
        Unit unit = cell.unit;
        return unit != null && unit.isControllable();
    }
}
