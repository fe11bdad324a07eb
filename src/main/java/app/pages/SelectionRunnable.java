/*
 * Ends the view's active state, then tells the view which unit its state now follows. That is the
 * view's own unit if set, otherwise the first unit of its unit group, otherwise null.
 */
package app.pages;

import app.control.ColorSource2;
import app.control.Unit;
import app.util.Log2;

import java.util.List;

public final class SelectionRunnable implements Runnable {

    public final FixtureControlView owner;

    public SelectionRunnable(FixtureControlView view) {
        owner = view;
    }

    @Override
    public final void run() {
        FixtureControlView view = owner;
        // The active flag is cleared before onUnitStateChanged runs, and a second run finds it
        // false and does nothing.
        if (view.active) {
            Log2.log("cleared");
            view.active = false;
            Unit unit = view.unit;
            if (unit == null) {
                ColorSource2 colorSource = view.unitGroup;
                if (colorSource != null) {
                    List units = colorSource.getUnits();
                    // A null or empty unit list gives null, the same result as having no unit
                    // group at all.
                    if (units != null && !units.isEmpty()) {
                        unit = (Unit) units.get(0);
                    } else {
                        unit = null;
                    }
                } else {
                    unit = null;
                }
            }
            view.onUnitStateChanged(unit);
        }
    }
}
