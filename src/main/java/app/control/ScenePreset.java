package app.control;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a unit, a dimmer control of a fixture with several, offered when a button is set
 * to control a single element. Two presets are equal when they name the same unit and control.
 */
public class ScenePreset implements BitmapSource {
    public final Unit unit;
    public final ColorControl control;

    public ScenePreset(Unit unit, ColorControl control) {
        this.unit = unit;
        this.control = control;
    }

    /**
     * Adds a preset for each dimmer control of every unit of network that has more than one. A
     * preset equal to selected is added as selected itself, so the picker finds it selected.
     */
    public static void collectPresets(Network2 network, ScenePreset selected, List<BitmapSource> list) {
        if (network == null || list == null) {
            return;
        }
        for (Unit unit : network.getUnitList()) {
            if (unit.fixtureType == null) {
                continue;
            }
            ArrayList<ScenePreset> presets = new ArrayList<>();
            for (Object o : unit.fixtureType.getControls()) {
                if (o instanceof ColorControl && ((ColorControl) o).getType() == FixtureControlType.FixtureControlTypeDimmer) {
                    ScenePreset preset = new ScenePreset(unit, (ColorControl) o);
                    presets.add(preset.equals(selected) ? selected : preset);
                }
            }
            if (presets.size() > 1) {
                list.addAll(presets);
            }
        }
    }

    /**
     * Adds the ungrouped scenes of network that contain the preset's unit; all of them when there
     * is no preset.
     */
    public static void addScenes(Network2 network, ScenePreset preset, List<BitmapSource> list) {
        if (network == null || list == null) {
            return;
        }
        for (Scene scene : network.getUngroupedScenes(true)) {
            if (preset == null || scene.containsUnit(preset.unit)) {
                list.add(scene);
            }
        }
    }

    @Override
    public String name() {
        return control != null ? control.getName() : null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    /**
     * The unit's name, shown as the detail line.
     */
    @Override
    public String getIconPath() {
        return unit != null ? unit.name() : null;
    }

    @Override
    public int getCount() {
        return unit != null ? unit.getDisplayColor() : 0;
    }

    @Override
    public Bitmap getBitmap() {
        return unit != null ? unit.getBitmap() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScenePreset)) {
            return false;
        }
        ScenePreset other = (ScenePreset) o;
        return unit == other.unit && control != null && other.control != null && control.index == other.control.index;
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(unit) + (control != null ? control.index : 0);
    }

    @Override
    public String toString() {
        return "ScenePreset(" + (unit != null ? unit.name() : null) + ", " + name() + ")";
    }
}
