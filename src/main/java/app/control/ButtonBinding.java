package app.control;

import veldenia.ambi.ui.Casa;

import app.util.Log2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What one button of a switch does on a network with regular firmware: type is the button,
 * command the action and element, unitId the id of the target (scene, unit or group) as stored,
 * and target the object it resolves to. Stored as {"type", "action", "target"}.
 */
public class ButtonBinding {
    public final Casa casa;
    public final SwitchConfig switchConfig;
    public int type;
    public ButtonActionWrapper command;
    public int unitId;
    public Object target;

    public ButtonBinding(Casa casa, SwitchConfig switchConfig) {
        this.casa = casa;
        this.switchConfig = switchConfig;
        this.command = new ButtonActionWrapper(ButtonAction.ButtonActionNone);
    }

    /**
     * Binds the button to target with action and saves when anything changed. A target of a
     * kind without an id (the network for all units, or null) is stored as 0.
     */
    public void assign(Object target, ButtonAction action) {
        int id = idOf(target);
        if (this.command.action != action || this.target != target || this.unitId != id || this.command.index != 0) {
            this.command.action = action;
            this.command.index = 0;
            this.target = target;
            this.unitId = id;
            this.switchConfig.save();
        }
    }

    /**
     * The stored id of a scene, unit or group; 0 for anything else.
     */
    public static int idOf(Object target) {
        if (target instanceof Scene) {
            return ((Scene) target).sceneId;
        }
        if (target instanceof Unit) {
            return ((Unit) target).deviceId;
        }
        if (target instanceof Cell) {
            return ((Cell) target).groupId;
        }
        return 0;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("action", command.toCode());
            json.put("target", unitId);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }

    /**
     * The name of the target; for a unit element also the element's label.
     */
    @Override
    public String toString() {
        String text = target instanceof BitmapSource ? ((BitmapSource) target).name() : "";
        if (text == null) {
            text = "";
        }
        if (command.hasTarget() && target instanceof Unit) {
            Unit unit = (Unit) target;
            if (unit.fixtureType != null) {
                for (Fixture fixture : unit.fixtureType.getAllControls()) {
                    if (fixture.index == command.index) {
                        return text + " \u2013 " + unit.getLabelFor(fixture);
                    }
                }
            }
        }
        return text;
    }
}
