package app.control;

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
