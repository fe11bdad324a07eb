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
