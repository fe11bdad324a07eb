package app.pages;

import android.content.DialogInterface;

import app.control.Fixture;
import app.control.Unit;
import app.control.ValueRef;

/**
 * "Yes" of the "lamp was overheated" alert of a lamp cell: clears the lamp's temperature status
 * (value 0, normal) and sends the state to the lamp, so it can be switched again.
 */
public final class OverheatResetListener implements DialogInterface.OnClickListener {
    public final UnitView view;

    public OverheatResetListener(UnitView view) {
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Unit unit = this.view.unit;
        if (unit == null) {
            return;
        }
        Fixture status = unit.fixtureType.temperatureStatusControl;
        ValueRef current = unit.getState();
        if (status != null && current != null) {
            ValueRef state = current.copy();
            status.setValue(0, state);
            unit.applyState(state, null);
        }
        this.view.refresh();
    }
}
