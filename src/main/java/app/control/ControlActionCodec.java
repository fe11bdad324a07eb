package app.control;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The smart switch action of a unit, read from its "smartSwitch" settings, with the mapping
 * between action types, smart switch configurations and the type the firmware is sent.
 */
public class ControlActionCodec extends ControlAction {
    /** The "actions" of networks that stored only an "actionConfig". */
    public JSONArray actions;

    public ControlActionCodec(Unit owner) {
        super(owner);
    }

    public ControlActionCodec(Unit owner, ControlActionType type) {
        super(owner);
        this.type = type != null ? type : ControlActionType.ControlActionTypeNone;
    }

    /**
     * A copy to edit on the switch settings page; its assignId (the page's Done) makes it the
     * unit's smart switch, as SelectionBinding does for the rotary switch.
     */
    @Override
    public ControlAction getOrigin() {
        ControlActionCodec copy = new ControlActionCodec(owner);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public void assignId(Unit unit) {
        super.assignId(unit);
        owner = unit;
        unit.setSmartSwitch(this);
    }

    /**
     * The type a configuration stands for, None for null.
     */
    public static ControlActionType actionTypeFor(ActionConfig config) {
        return config != null ? config.type : ControlActionType.ControlActionTypeNone;
    }

    /**
     * The type written as the first byte of an action: the firmware numbers action types as
     * ControlActionType does. Null is sent as None.
     */
    public static ControlActionType toProtocolType(ControlActionType type) {
        return type != null ? type : ControlActionType.ControlActionTypeNone;
    }

    /**
     * Reads the keys ControlAction.toJson writes.
     */
    public void importConfig(JSONObject json) {
        fromJson(json);
    }

    /**
     * Looks up the stored scene, unit and group ids on the network.
     */
    public void resolveTargets() {
        resolvePending();
    }
}
