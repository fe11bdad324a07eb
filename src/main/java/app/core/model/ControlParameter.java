package app.core.model;

import veldenia.sylvania.R;

/**
 * The DALI control priority (0 to 15) of the command that last set a unit, as the lamp grid shows
 * it next to the unit's name: priorities below 3 are high (emergency and safety commands), 3 is
 * manual control from a switch or the app, 4 to 14 are automation (sensors, schedules, scenes)
 * and 15 is the lamp's own default state. See ControlPriority for the same scale on gateways.
 */
public enum ControlParameter {
    ControlParameterHigh0(0, R.drawable.icon_alert),
    ControlParameterHigh1(1, R.drawable.icon_alert),
    ControlParameterHigh2(2, R.drawable.icon_alert),
    ControlParameterManual(3, R.drawable.icon_control),
    ControlParameterAutomation4(4, R.drawable.icon_automation),
    ControlParameterAutomation5(5, R.drawable.icon_automation),
    ControlParameterAutomation6(6, R.drawable.icon_automation),
    ControlParameterAutomation7(7, R.drawable.icon_automation),
    ControlParameterAutomation8(8, R.drawable.icon_automation),
    ControlParameterAutomation9(9, R.drawable.icon_automation),
    ControlParameterAutomation10(10, R.drawable.icon_automation),
    ControlParameterAutomation11(11, R.drawable.icon_automation),
    ControlParameterAutomation12(12, R.drawable.icon_automation),
    ControlParameterAutomation13(13, R.drawable.icon_automation),
    ControlParameterAutomation14(14, R.drawable.icon_automation),
    ControlParameterDefault(15, R.drawable.icon_default_mode);

    /** The unit priority this entry stands for. */
    public final int priority;
    /** Drawable shown for it; 0 shows none. */
    public final int icon;

    ControlParameter(int priority, int icon) {
        this.priority = priority;
        this.icon = icon;
    }
}
