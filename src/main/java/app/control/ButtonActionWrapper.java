package app.control;

/**
 * The command of a switch button: its action and, for a unit element action, the element index.
 */
public class ButtonActionWrapper {
    public ButtonAction action;
    public int index;

    public ButtonActionWrapper(ButtonAction action) {
        this.action = action;
    }

    public int getIndex() {
        return index;
    }

    /**
     * True when the command acts on one element of a unit, so index matters.
     */
    public boolean hasTarget() {
        return action == ButtonAction.ButtonActionControlUnitElementFirmware;
    }

    /**
     * The stored action id: 0x40 plus the element for element actions, else the ordinal.
     */
    public int toCode() {
        if (action == null) {
            return 0;
        }
        return hasTarget() ? 0x40 + index : action.ordinal();
    }

    @Override
    public String toString() {
        return "ButtonActionWrapper(" + action + ", index=" + index + ")";
    }
}
