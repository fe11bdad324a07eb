/*
 * Unit source backed by a settable list; getUnits returns a fresh empty list while it is null,
 * otherwise the list itself.
 */
package app.control;

import java.util.ArrayList;
import java.util.List;

public class UnitList extends UnitSource {
    public List<Unit> units = null;

    @Override
    public List<Unit> getUnits() {
        if (units == null) {
            return new ArrayList<>();
        }
        return units;
    }
}
