package app.control;

import org.json.JSONObject;

/**
 * The rotary switch of a unit and the action it controls; stored as "rotarySwitch" in the
 * unit's config.
 */
public class RotarySwitch extends ControlAction {

    public RotarySwitch(Unit owner) {
        super(owner);
    }

    public RotarySwitch(Unit owner, ControlActionType type) {
        super(owner);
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
