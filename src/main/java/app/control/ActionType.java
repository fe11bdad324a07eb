/*
 * Lists the action kinds. Action2.write sends each constant's ordinal as its type byte, so the
 * declaration order is part of the wire format: inserting or moving a constant shifts the codes of
 * every constant after it.
 */
package app.control;

public enum ActionType {
    ActionSetOff,
    ActionSetMode,

    ActionCycleBetweenModes,
    ActionCycleBetweenModesAndOff,

    ActionDimAndSave,

    ActionToggleScenes,
    ActionScenesOn,
    ActionScenesOff,
    ActionCycleBetweenScenes,
    ActionSwitchRestOff,

    ActionToggleSceneLocally,
    ActionSceneOnLocally,
    ActionSceneOffLocally,
    ActionSceneOnLocallyWithDuration,
    ActionSceneOffLocallyWithDuration,
    ActionScenesOnWithDuration,
    ActionScenesOffWithDuration,
    ActionSwitchScene
}
