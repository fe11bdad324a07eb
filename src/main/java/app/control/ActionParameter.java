/*
 * Enumerates the parameters an action can be configured with, tying each one to an icon, an
 * optional info string, a title string and a sort order. Several constants share a sort order (the
 * three time values use 8, the single-scene roles use 1, the presence roles use 6), so sortOrder
 * groups parameters rather than ranking each one uniquely. infoResId is 0 wherever a constant
 * passes no info resource, as for ActionParameterUnit and ActionParameterGroup.
 */
package app.control;

import veldenia.sylvania.R;

public enum ActionParameter {
    ActionParameterUnit(R.drawable.icon_lamp, 0, R.string.control_param_target_unit_text, 2),
    ActionParameterGroup(R.drawable.icon_group, 0, R.string.control_param_target_group_text, 4),
    ActionParameterScene(R.drawable.icon_scene, 0, R.string.control_param_scene_text, 1),
    ActionParameterSceneList(R.drawable.icon_scene, R.string.control_param_scenes_list_info, R.string.control_param_scenes_text, 5),
    ActionParameterSceneSet(R.drawable.icon_scene, 0, R.string.control_param_scenes_text, 7),
    /**
     * Shares sort order 10 with ActionParameterRemoveManual.
     */
    ActionParameterIncludeOffUnits(R.drawable.icon_delete_round, R.string.control_param_includeoff_info, R.string.control_param_includeoff_text, 10),
    ActionParameterActiveScene(R.drawable.icon_scene, 0, R.string.control_param_active_scene_text, 1),
    ActionParameterStandbyScene(R.drawable.icon_scene, 0, R.string.control_param_standby_scene_text, 1),
    ActionParameterPresenceScenes(R.drawable.icon_scene, R.string.control_param_presence_scene_info, R.string.control_param_presence_scene_text, 6),
    ActionParameterPresenceAbsenceScenes(R.drawable.icon_scene, R.string.control_param_presence_absence_scene_info, R.string.control_param_presence_absence_scene_text, 6),
    ActionParameterAbsenceScenes(R.drawable.icon_scene, R.string.control_param_absence_scene_info, R.string.control_param_absence_scene_text, 6),
    ActionParameterLingerTime(R.drawable.icon_timer, R.string.control_param_timeout_info, R.string.control_param_timeout_text, 8),
    ActionParameterFadeTime(R.drawable.icon_timer, R.string.control_param_fadetime_info, R.string.control_param_fadetime_text, 8),
    /**
     * The only parameter with sort order 9, placing it between the 8-valued time parameters and
     * the 10-valued options.
     */
    ActionParameterSwitchOffDelay(R.drawable.icon_timer, R.string.control_param_switchOffDelay_info, R.string.control_param_switchOffDelay_text, 9),
    /**
     * Reuses the fade time info string but has its own title.
     */
    ActionParameterSwitchOffFadeTime(R.drawable.icon_timer, R.string.control_param_fadetime_info, R.string.control_param_fadeouttime_text, 8),
    ActionParameterUnitAttribute(R.drawable.icon_lamp, 0, R.string.control_param_target_unit_attribute_text, 3),
    ActionParameterRemoveManual(R.drawable.icon_automation, R.string.control_param_removeManual_info, R.string.control_param_removeManual_text, 10);

    /**
     * All four values are fixed at construction and read directly; none of them is ever changed.
     */
    public final int iconResId, infoResId, titleResId, sortOrder;

    ActionParameter(int iconResId, int infoResId, int titleResId, int sortOrder) {
        this.iconResId = iconResId;
        this.infoResId = infoResId;
        this.titleResId = titleResId;
        this.sortOrder = sortOrder;
    }
}
