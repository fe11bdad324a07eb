package app.control;

import java.util.ArrayList;
import java.util.List;

/**
 * What the level dialog controls when a scene entry's level is edited: the units of the entry's
 * scene, with the entry's level as the level. Pages override setValue to preview or react to the
 * new level.
 */
public class ConditionDialogModel extends Action {
    public final SceneEntry entry;

    public ConditionDialogModel(SceneEntry entry) {
        this.entry = entry;
    }

    /**
     * Stores the level, 0 to 1, in the entry.
     */
    public void setValue(float f) {
        entry.level = f;
    }

    @Override
    public float getLevel() {
        return entry.level;
    }

    @Override
    public void setLevel(float level) {
        setValue(Math.max(0.0f, Math.min(1.0f, level)));
    }

    /**
     * The controls set the entry's level, even for a scene of one unit, and leave the unit as it is.
     */
    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public List<Unit> getUnits() {
        Scene scene = entry.scene;
        return scene != null ? scene.getUnits() : new ArrayList<>();
    }

    @Override
    public String toString() {
        return "ConditionDialogModel(" + entry + ")";
    }
}
