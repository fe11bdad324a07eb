package app.control;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One of a unit's push-button inputs (up to eight) and the action it triggers; stored as
 * "pushButton", "pushButton2" ... in the unit's config.
 */
public class PushButton extends ControlAction {

    public PushButton(Unit owner) {
        super(owner);
    }

    public PushButton(Unit owner, ControlActionType type) {
        super(owner);
        setType(type);
    }

    /**
     * A copy to edit on the push-button page; its assignId (the page's Done) puts it in its slot
     * (index) on the unit.
     */
    @Override
    public ControlAction getOrigin() {
        PushButton copy = new PushButton(owner);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void assignId(Unit unit) {
        super.assignId(unit);
        owner = unit;
        if (index >= 0 && index < unit.pushButtonRA.length && !Objects.equals(unit.pushButtonRA[index], this)) {
            unit.pushButtonRA[index] = this;
            unit.notifyChanged(true, true);
        }
    }

    /**
     * Reads what toJson writes. Targets stay as ids until resolveTargets.
     */
    public void importConfig(JSONObject config) {
        fromJson(config);
    }

    /**
     * Looks the pending unit, group and scene ids up on the owner's network.
     */
    public void resolveTargets() {
        resolvePending();
    }
}
