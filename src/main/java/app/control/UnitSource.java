package app.control;

import java.util.List;

/**
 * A set of units that is controlled as one, such as a selection.
 */
public abstract class UnitSource implements ColorSource2 {
    @Override
    public abstract List<Unit> getUnits();
}
