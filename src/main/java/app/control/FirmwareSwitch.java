package app.control;

import org.json.JSONObject;

/**
 * The action of one button of a switch on a network with extended firmware; index is the button.
 */
public class FirmwareSwitch extends ControlAction {

    public FirmwareSwitch(Unit owner) {
        super(owner);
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
