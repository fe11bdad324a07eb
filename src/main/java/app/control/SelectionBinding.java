/*
 * A RotarySwitch that can be created with an action type and reproduces itself as a fresh copy
 * through getOrigin. On assignId it becomes the unit's rotary switch, notifying the unit only when
 * that actually changes.
 */
package app.control;

import java.util.Objects;

import app.util.UiUtils;

public class SelectionBinding extends RotarySwitch
{
    public SelectionBinding(Unit unit) {
        super(unit);
    }

    public SelectionBinding(Unit unit, ControlActionType controlactiontype) {
        super(unit);
        type = controlactiontype;
    }

    @Override
    public ControlAction getOrigin() {
        ControlAction controlaction = new SelectionBinding(owner);
        controlaction.copyFrom(this);
        return controlaction;
    }

    @Override
    public void assignId(Unit unit) {
        super.assignId(unit);
        owner = unit;
        RotarySwitch current = unit.rotarySwitch;
        byte[] bytes = UiUtils.EMPTY_BYTES;
        // Objects.equals copes with a null current switch. If an equal switch is already set, no
        // notification is sent.
        if (!Objects.equals(current, this)) {
            unit.rotarySwitch = this;
            unit.notifyChanged(true, true);
        }
    }
}
