/*
 * Accepts a cell only when it has a unit whose level is at most zero and which is controllable.
 */
package app.pages;

import app.control.Cell;
import app.control.Unit;

public final class ControllableFilter implements GridStyle {

    /**
     * One shared stateless instance.
     */
    public static final ControllableFilter INSTANCE = new ControllableFilter();

    @Override
    public final boolean accept(Cell cell) {
        Unit unit = cell.unit;
        return unit != null && unit.getLevel() <= 0 && unit.isControllable();
    }

}
