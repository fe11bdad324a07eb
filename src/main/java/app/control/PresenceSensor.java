package app.control;

import org.json.JSONObject;

/**
 * The presence sensor of a unit and the action it triggers; stored as "presenceSensor" in
 * the unit's config.
 */
public class PresenceSensor extends ControlAction {

    public PresenceSensor(Unit owner) {
        super(owner);
    }

    /**
     * A copy to edit on the presence sensor page; its assignId (the page's Done) makes it the
     * unit's presence sensor, as PushButton does for a push button.
     */
    @Override
    public ControlAction getOrigin() {
        PresenceSensor copy = new PresenceSensor(owner);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void assignId(Unit unit) {
        super.assignId(unit);
        owner = unit;
        if (unit.sensor != this) {
            unit.sensor = this;
            unit.notifyChanged(true, true);
        }
    }

    public void setActionType(ControlActionType type) {
        setType(type);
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
