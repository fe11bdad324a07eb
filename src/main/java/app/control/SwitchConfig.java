package app.control;

import veldenia.ambi.ui.Casa;

import app.util.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The button settings of a switch unit: a ControlAction per button on networks with extended
 * firmware (switches), a ButtonBinding per button otherwise (buttons), and the switch options.
 * Stored as the unit's "switchConfig" with the keys Unit.importConfig reads.
 */
public class SwitchConfig {
    public final Casa casa;
    public final Unit unit;
    public final List<FirmwareSwitch> switches = new ArrayList<>();
    public final List<ButtonBinding> buttons = new ArrayList<>();
    public boolean exclusiveScenes;
    /** A long press switches all lamps off. */
    public boolean longPressAllOff = true;
    /** Pressing a button again does not switch its target off. */
    public boolean toggleDisabled;

    public SwitchConfig(Casa casa, Unit unit) {
        this.casa = casa;
        this.unit = unit;
    }

    public boolean isLongPressOn() {
        return longPressAllOff;
    }

    public boolean isToggleOff() {
        return toggleDisabled;
    }

    /**
     * The action of button slot on extended firmware; with create a missing one is added.
     */
    public ControlAction getAction(int slot, boolean create) {
        synchronized (switches) {
            for (FirmwareSwitch sw : switches) {
                if (sw.index == slot) {
                    return sw;
                }
            }
            if (!create) {
                return null;
            }
            FirmwareSwitch sw = new FirmwareSwitch(unit);
            sw.index = slot;
            switches.add(sw);
            return sw;
        }
    }

    /**
     * The binding of button slot; with create a missing one is added, bound to nothing.
     */
    public ButtonBinding getBinding(int slot, boolean create) {
        synchronized (buttons) {
            for (ButtonBinding binding : buttons) {
                if (binding.type == slot) {
                    return binding;
                }
            }
            if (!create) {
                return null;
            }
            ButtonBinding binding = new ButtonBinding(casa, this);
            binding.type = slot;
            buttons.add(binding);
            return binding;
        }
    }

    /**
     * Drops a removed scene or unit from every button.
     *
     * @return true if a button changed
     */
    public boolean removeTarget(Object target) {
        if (target == null) {
            return false;
        }
        boolean changed = false;
        synchronized (buttons) {
            for (ButtonBinding binding : buttons) {
                if (binding.target == target) {
                    binding.target = null;
                    binding.unitId = 0;
                    binding.command.action = ButtonAction.ButtonActionNone;
                    binding.command.index = 0;
                    changed = true;
                }
            }
        }
        synchronized (switches) {
            for (FirmwareSwitch sw : switches) {
                if (target instanceof Scene && sw.removeScene((Scene) target)) {
                    changed = true;
                } else if (target instanceof Unit && sw.removeUnit((Unit) target)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Stores this configuration on the unit and marks the unit's configuration changed.
     */
    public void save() {
        unit.switchConfig = this;
        unit.notifyChanged(true, false);
    }

    /**
     * "switches" or "buttons" as the network's firmware grade uses them, and the options.
     * Buttons are written with their target ids only, so includeRuntime adds nothing here.
     */
    public JSONObject toJson(boolean includeRuntime) {
        JSONObject json = new JSONObject();
        try {
            if (unit.controller != null && unit.controller.grade == FirmwareGrade.FirmwareGradeExtended) {
                JSONArray array = new JSONArray();
                synchronized (switches) {
                    for (FirmwareSwitch sw : switches) {
                        array.put(sw.toJson());
                    }
                }
                json.put("switches", array);
            } else {
                JSONArray array = new JSONArray();
                synchronized (buttons) {
                    for (ButtonBinding binding : buttons) {
                        array.put(binding.toJson());
                    }
                }
                json.put("buttons", array);
                json.put("exclusiveScenes", exclusiveScenes);
            }
            json.put("longPressAllOff", longPressAllOff);
            json.put("toggleDisabled", toggleDisabled);
        } catch (JSONException e) {
            Log2.error(this + " export " + e, e);
        }
        return json;
    }
}
