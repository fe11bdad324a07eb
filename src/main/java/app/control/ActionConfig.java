package app.control;

/**
 * The configurations a smart switch can have, each with the ControlActionType it stands for. Its
 * code is that type's ordinal, which is what a smart switch stores as "type" (and older
 * networks as "actionConfig").
 */
public enum ActionConfig {
    SmartSwitchNone(ControlActionType.ControlActionTypeNone),
    SmartSwitchDimAndSave(ControlActionType.ControlActionTypeDimAndSave),
    SmartSwitchCycleModes(ControlActionType.ControlActionTypeCycleModes),
    SmartSwitchControlScenes(ControlActionType.ControlActionTypeControlScenes),
    SmartSwitchCycleScenes(ControlActionType.ControlActionTypeCycleScenes),
    SmartSwitchActiveStandby(ControlActionType.ControlActionTypeActiveStandby),
    SmartSwitchEmergency(ControlActionType.ControlActionTypeEmergency),
    SmartSwitchPresence(ControlActionType.ControlActionTypePresence),
    SmartSwitchPresenceAndAbsence(ControlActionType.ControlActionTypePresenceAndAbsence),
    SmartSwitchAbsence(ControlActionType.ControlActionTypeAbsence),
    SmartSwitchResumeAutomationGroup(ControlActionType.ControlActionTypeResumeAutomationGroup),
    SmartSwitchResumeAutomationNetwork(ControlActionType.ControlActionTypeResumeAutomationNetwork);

    public final ControlActionType type;

    ActionConfig(ControlActionType type) {
        this.type = type;
    }

    /**
     * The configuration with this code, null for -1 (none stored) and for codes of types a smart
     * switch cannot have.
     */
    public static ActionConfig fromCode(int code) {
        for (ActionConfig config : values()) {
            if (config.type.ordinal() == code) {
                return config;
            }
        }
        return null;
    }
}
