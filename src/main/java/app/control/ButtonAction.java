package app.control;

/**
 * What a switch button does on a network with regular firmware. The ordinal is the action id
 * stored for the button; element actions are stored as 0x40 plus the element instead.
 */
public enum ButtonAction {
    ButtonActionNone,
    ButtonActionControlScene,
    ButtonActionControlUnit,
    ButtonActionControlGroup,
    ButtonActionControlAllUnits,
    ButtonActionControlUnitElementFirmware,
    ButtonActionControlResumeAutomation,
    ButtonActionControlResumeAutomationGroup;

    public static final ButtonAction[] ALL = values();
}
