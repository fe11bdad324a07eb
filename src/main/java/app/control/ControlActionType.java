/*
 * Holds, for each of the twenty action types, the string and drawable resources the control pages
 * show for it and the settings it asks for. All of these are fixed by the constant's arguments.
 * The per-category tables share one category number but differ in length: titles cover five
 * categories, descriptions four and icons three. Only getTitle checks its index, so code reading
 * descriptions or iconResIds directly must keep the category inside that array. A constant
 * inserted before ControlActionTypeNone would move it from ordinal 8 to 9, and a stored type 8
 * would then read back as the new constant.
 */
package app.control;

import veldenia.sylvania.R;

/**
 * What a control (smart switch, push button, presence sensor, rotary switch, switch button)
 * does. The ordinal is stored as "type" and switched on by ControlAction and the control pages,
 * so the order is fixed. Each type has, per control category (0 smart switch, 1 push button, 2
 * presence sensor, 3 rotary switch, 4 switch), a title string named
 * "&lt;category&gt;_config&lt;ordinal&gt;_title", a description for categories 0 to 3 and an icon for
 * categories 0 to 2; 0 where the type is not offered in that category. parameters are the
 * settings the type needs.
 */
public enum ControlActionType {
    /** 0 */
    ControlActionTypeControlUnit(
            new int[] {0, R.string.pushButton_config0_title, 0, R.string.rotarySwitch_config0_title, R.string.switch_config0_title},
            new int[] {0, R.string.pushButton_config0_info, 0, R.string.rotarySwitch_config0_info},
            new int[] {R.drawable.icon_lamp, R.drawable.icon_lamp, R.drawable.icon_lamp},
            new ActionParameter[] {ActionParameter.ActionParameterUnit}),
    /** 1 */
    ControlActionTypeDimAndSave(
            new int[] {R.string.smartSwitch_config1_title, 0, 0, 0, 0},
            new int[] {R.string.smartSwitch_config1_info, 0, 0, 0},
            new int[] {R.drawable.icon_hold, R.drawable.icon_hold, R.drawable.icon_hold},
            new ActionParameter[] {}),
    /** 2 */
    ControlActionTypeControlScene(
            new int[] {0, R.string.pushButton_config2_title, 0, R.string.rotarySwitch_config2_title, R.string.switch_config2_title},
            new int[] {0, R.string.pushButton_config2_info, 0, R.string.rotarySwitch_config2_info},
            new int[] {R.drawable.icon_scene, R.drawable.icon_scene, R.drawable.icon_scene},
            new ActionParameter[] {ActionParameter.ActionParameterScene}),
    /** 3 */
    ControlActionTypeCycleScenes(
            new int[] {R.string.smartSwitch_config3_title, R.string.pushButton_config3_title, 0, R.string.rotarySwitch_config3_title, 0},
            new int[] {R.string.smartSwitch_config3_info, R.string.pushButton_config3_info, 0, R.string.rotarySwitch_config3_info},
            new int[] {R.drawable.icon_repeat, R.drawable.icon_repeat, R.drawable.icon_repeat},
            new ActionParameter[] {ActionParameter.ActionParameterSceneList, ActionParameter.ActionParameterIncludeOffUnits}),
    /** 4 */
    ControlActionTypeActiveStandby(
            new int[] {R.string.smartSwitch_config4_title, R.string.pushButton_config4_title, 0, R.string.rotarySwitch_config4_title, 0},
            new int[] {R.string.smartSwitch_config4_info, R.string.pushButton_config4_info, 0, R.string.rotarySwitch_config4_info},
            new int[] {R.drawable.icon_switch, R.drawable.icon_switch, R.drawable.icon_switch},
            new ActionParameter[] {ActionParameter.ActionParameterActiveScene, ActionParameter.ActionParameterStandbyScene}),
    /** 5 */
    ControlActionTypeControlNetwork(
            new int[] {0, R.string.pushButton_config5_title, 0, R.string.rotarySwitch_config5_title, R.string.switch_config5_title},
            new int[] {0, R.string.pushButton_config5_info, 0, R.string.rotarySwitch_config5_info},
            new int[] {R.drawable.icon_network, R.drawable.icon_network, R.drawable.icon_network},
            new ActionParameter[] {}),
    /** 6 */
    ControlActionTypeControlUnitTemperature(
            new int[] {0, R.string.pushButton_config6_title, 0, R.string.rotarySwitch_config6_title, 0},
            new int[] {0, R.string.pushButton_config6_info, 0, R.string.rotarySwitch_config6_info},
            new int[] {R.drawable.icon_lamp, R.drawable.icon_lamp, R.drawable.icon_lamp},
            new ActionParameter[] {ActionParameter.ActionParameterUnit}),
    /** 7 */
    ControlActionTypeControlGroup(
            new int[] {0, R.string.pushButton_config7_title, 0, R.string.rotarySwitch_config7_title, R.string.switch_config7_title},
            new int[] {0, R.string.pushButton_config7_info, 0, R.string.rotarySwitch_config7_info},
            new int[] {R.drawable.icon_group, R.drawable.icon_group, R.drawable.icon_group},
            new ActionParameter[] {ActionParameter.ActionParameterGroup}),
    /** 8 */
    ControlActionTypeNone(
            new int[] {R.string.smartSwitch_config8_title, R.string.pushButton_config8_title, R.string.presenceSensor_config8_title, R.string.rotarySwitch_config8_title, R.string.switch_config8_title},
            new int[] {R.string.smartSwitch_config8_info, R.string.pushButton_config8_info, R.string.presenceSensor_config8_info, R.string.rotarySwitch_config8_info},
            new int[] {R.drawable.icon_close, R.drawable.icon_close, R.drawable.icon_close},
            new ActionParameter[] {}),
    /** 9 */
    ControlActionTypeCycleModes(
            new int[] {R.string.smartSwitch_config9_title, R.string.pushButton_config9_title, 0, R.string.rotarySwitch_config9_title, 0},
            new int[] {R.string.smartSwitch_config9_info, R.string.pushButton_config9_info, 0, R.string.rotarySwitch_config9_info},
            new int[] {R.drawable.icon_repeat, R.drawable.icon_repeat, R.drawable.icon_repeat},
            new ActionParameter[] {}),
    /** 10 */
    ControlActionTypeControlScenes(
            new int[] {R.string.smartSwitch_config10_title, 0, 0, 0, 0},
            new int[] {R.string.smartSwitch_config10_info, 0, 0, 0},
            new int[] {R.drawable.icon_scene, R.drawable.icon_scene, R.drawable.icon_scene},
            new ActionParameter[] {ActionParameter.ActionParameterSceneSet}),
    /** 11 */
    ControlActionTypePresence(
            new int[] {R.string.smartSwitch_config11_title, R.string.pushButton_config11_title, R.string.presenceSensor_config11_title, R.string.rotarySwitch_config11_title, 0},
            new int[] {R.string.smartSwitch_config11_info, R.string.pushButton_config11_info, R.string.presenceSensor_config11_info, R.string.rotarySwitch_config11_info},
            new int[] {R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence},
            new ActionParameter[] {ActionParameter.ActionParameterPresenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterRemoveManual}),
    /** 12 */
    ControlActionTypePresenceAndAbsence(
            new int[] {R.string.smartSwitch_config12_title, R.string.pushButton_config12_title, R.string.presenceSensor_config12_title, R.string.rotarySwitch_config12_title, 0},
            new int[] {R.string.smartSwitch_config12_info, R.string.pushButton_config12_info, R.string.presenceSensor_config12_info, R.string.rotarySwitch_config12_info},
            new int[] {R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence},
            new ActionParameter[] {ActionParameter.ActionParameterPresenceScenes, ActionParameter.ActionParameterPresenceAbsenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterSwitchOffDelay, ActionParameter.ActionParameterSwitchOffFadeTime, ActionParameter.ActionParameterRemoveManual}),
    /** 13 */
    ControlActionTypeAbsence(
            new int[] {R.string.smartSwitch_config13_title, R.string.pushButton_config13_title, R.string.presenceSensor_config13_title, R.string.rotarySwitch_config13_title, 0},
            new int[] {R.string.smartSwitch_config13_info, R.string.pushButton_config13_info, R.string.presenceSensor_config13_info, R.string.rotarySwitch_config13_info},
            new int[] {R.drawable.icon_presence, R.drawable.icon_presence, R.drawable.icon_presence},
            new ActionParameter[] {ActionParameter.ActionParameterAbsenceScenes, ActionParameter.ActionParameterLingerTime, ActionParameter.ActionParameterFadeTime, ActionParameter.ActionParameterRemoveManual}),
    /** 14 */
    ControlActionTypeControlUnitElement(
            new int[] {0, R.string.pushButton_config14_title, 0, R.string.rotarySwitch_config14_title, R.string.switch_config14_title},
            new int[] {0, R.string.pushButton_config14_info, 0, R.string.rotarySwitch_config14_info},
            new int[] {R.drawable.icon_lamp, R.drawable.icon_lamp, R.drawable.icon_lamp},
            new ActionParameter[] {ActionParameter.ActionParameterUnitAttribute}),
    /** 15 */
    ControlActionTypeControlGroupColorTemperature(
            new int[] {0, R.string.pushButton_config15_title, 0, R.string.rotarySwitch_config15_title, 0},
            new int[] {0, R.string.pushButton_config15_info, 0, R.string.rotarySwitch_config15_info},
            new int[] {R.drawable.icon_group, R.drawable.icon_group, R.drawable.icon_group},
            new ActionParameter[] {ActionParameter.ActionParameterGroup}),
    /** 16 */
    ControlActionTypeControlNetworkColorTemperature(
            new int[] {0, R.string.pushButton_config16_title, 0, R.string.rotarySwitch_config16_title, 0},
            new int[] {0, R.string.pushButton_config16_info, 0, R.string.rotarySwitch_config16_info},
            new int[] {R.drawable.icon_network, R.drawable.icon_network, R.drawable.icon_network},
            new ActionParameter[] {}),
    /** 17 */
    ControlActionTypeResumeAutomationNetwork(
            new int[] {R.string.smartSwitch_config17_title, R.string.pushButton_config17_title, R.string.presenceSensor_config17_title, R.string.rotarySwitch_config17_title, R.string.switch_config17_title},
            new int[] {R.string.smartSwitch_config17_info, R.string.pushButton_config17_info, R.string.presenceSensor_config17_info, R.string.rotarySwitch_config17_info},
            new int[] {R.drawable.icon_automation, R.drawable.icon_automation, R.drawable.icon_automation},
            new ActionParameter[] {}),
    /** 18 */
    ControlActionTypeResumeAutomationGroup(
            new int[] {R.string.smartSwitch_config18_title, R.string.pushButton_config18_title, R.string.presenceSensor_config18_title, R.string.rotarySwitch_config18_title, R.string.switch_config18_title},
            new int[] {R.string.smartSwitch_config18_info, R.string.pushButton_config18_info, R.string.presenceSensor_config18_info, R.string.rotarySwitch_config18_info},
            new int[] {R.drawable.icon_automation, R.drawable.icon_automation, R.drawable.icon_automation},
            new ActionParameter[] {ActionParameter.ActionParameterGroup}),
    /** 19 */
    ControlActionTypeEmergency(
            new int[] {R.string.smartSwitch_config19_title, 0, 0, 0, 0},
            new int[] {R.string.smartSwitch_config19_info, 0, 0, 0},
            new int[] {R.drawable.icon_alert, R.drawable.icon_alert, R.drawable.icon_alert},
            new ActionParameter[] {ActionParameter.ActionParameterScene});

    /**
     * Cached once because values() builds a fresh array on every call. VALUES[n] gives the
     * constant whose ordinal is n, for n from 0 to 19; a stored type outside that range throws
     * ArrayIndexOutOfBoundsException rather than falling back to ControlActionTypeNone.
     */
    public static final ControlActionType[] VALUES = values();

    /**
     * Five entries, one per category 0 to 4, in every constant. A 0 entry means the type has no
     * title in that category. For example, six types have a presence sensor title at index 2:
     * None, Presence, PresenceAndAbsence, Absence and the two ResumeAutomation types. Eight types
     * have a switch title at index 4. The array is private and read only through getTitle, which
     * is what keeps out-of-range categories harmless.
     */
    private final int[] titles;
    /**
     * Four entries, for categories 0 to 3, so there is no description slot for the switch category
     * 4 and indexing it throws. As with titles, 0 marks a category the type is not offered in.
     * ControlActionTypeControlUnit, for instance, has 0 at indexes 0 and 2 because it has no smart
     * switch or presence sensor entry.
     */
    public final int[] descriptions;
    /**
     * Three entries, for categories 0 to 2, and in every constant all three hold the same
     * drawable. The icon therefore depends only on the type, and index 3 or 4 is outside the
     * array.
     */
    public final int[] iconResIds;
    /**
     * Never null: a type that needs no settings gets an empty array, as DimAndSave,
     * ControlNetwork, None, CycleModes, ControlNetworkColorTemperature and ResumeAutomationNetwork
     * do. A type may list several parameters; PresenceAndAbsence lists seven, starting with its
     * presence scenes and ending with RemoveManual.
     */
    public final ActionParameter[] parameters;

    /**
     * Stores the arrays it is given as they are, without copying or checking their lengths. The
     * lengths of five, four and three are kept only by how each constant is written, so a new
     * constant must follow the same shape.
     */
    ControlActionType(int[] titles, int[] descriptions, int[] iconResIds, ActionParameter[] parameters) {
        this.titles = titles;
        this.descriptions = descriptions;
        this.iconResIds = iconResIds;
        this.parameters = parameters;
    }

    /**
     * The title string of this type in a control category, 0 for a category outside 0 to 4.
     */
    public int getTitle(int category) {
        // For example, ControlActionTypeDimAndSave.getTitle(0) returns its smart switch title,
        // while getTitle(1) returns the 0 stored for push buttons. getTitle(5) and getTitle(-1)
        // also return 0 through the bounds check instead of throwing, so an unknown category reads
        // the same as a type not offered there.
        return category >= 0 && category < titles.length ? titles[category] : 0;
    }
}
