package app.control;

import android.graphics.Color;
import android.graphics.PointF;

import veldenia.ambi.ui.Casa;

import java.util.List;

/**
 * Lights that are controlled together: a unit, a group, a scene, an album or a selection. Only
 * getUnits is required; the levels, colour and temperature of a set are those of its units (the
 * average, or the first unit for a colour) and setting them sets every unit.
 */
public interface ColorSource2 {

    List<? extends Unit> getUnits();

    /**
     * False only for a set of exactly one unit.
     */
    default boolean isGroup() {
        return getUnits().size() != 1;
    }

    /**
     * The average level of the units, 0 without units.
     */
    default float getLevel() {
        List<? extends Unit> units = getUnits();
        if (units.isEmpty()) {
            return 0.0f;
        }
        float sum = 0.0f;
        for (Unit unit : units) {
            sum += unit.getLevel();
        }
        return sum / units.size();
    }

    default void setLevel(float level) {
        for (Unit unit : getUnits()) {
            unit.setPrimaryLevel(level);
        }
    }

    /**
     * Units that are on all go off, otherwise all go to their default level.
     */
    default void toggleLevel() {
        List<? extends Unit> units = getUnits();
        boolean anyOn = false;
        for (Unit unit : units) {
            if (unit.getAverageLevel() > 0.0f) {
                anyOn = true;
                break;
            }
        }
        for (Unit unit : units) {
            if (anyOn) {
                unit.setAllLevels(0.0f);
            } else {
                unit.applyDefaultLevel();
            }
        }
    }

    default boolean isDimmable() {
        for (Unit unit : getUnits()) {
            Fixture primary = unit.fixtureType != null ? unit.fixtureType.primaryControl : null;
            if (primary != null && primary.getMaxValue() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The most controls any unit shows.
     */
    default int getControlCount() {
        int count = 0;
        for (Unit unit : getUnits()) {
            if (unit.fixtureType != null) {
                count = Math.max(count, unit.fixtureType.getControls().size());
            }
        }
        return count;
    }

    /**
     * True when a unit has controls beside level and colour: vertical, balance or sliders.
     */
    default boolean hasAttributes() {
        for (Unit unit : getUnits()) {
            if (unit.fixtureType != null && !unit.fixtureType.controlsOfType(FixtureControlType.FixtureControlTypeVertical,
                    FixtureControlType.FixtureControlTypeWhiteColorBalance, FixtureControlType.FixtureControlTypeSlider).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    default boolean hasTemperature() {
        for (Unit unit : getUnits()) {
            if (unit.getLevelBounds(null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the lowest and highest kelvin of the units into range, when range is not null.
     *
     * @return false when no unit has a colour temperature
     */
    default boolean getTemperatureRange(int[] range) {
        boolean found = false;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int[] bounds = new int[2];
        for (Unit unit : getUnits()) {
            if (unit.getLevelBounds(bounds)) {
                found = true;
                min = Math.min(min, bounds[0]);
                max = Math.max(max, bounds[1]);
            }
        }
        if (found && range != null) {
            range[0] = min;
            range[1] = max;
        }
        return found;
    }

    /**
     * The average colour temperature of the units that have one, 0 when none has.
     */
    default int getTemperature() {
        int sum = 0;
        int count = 0;
        for (Unit unit : getUnits()) {
            if (unit.getLevelBounds(null)) {
                sum += unit.getColorTemperature();
                count++;
            }
        }
        return count > 0 ? Math.round(sum / (float) count) : 0;
    }

    default void setTemperature(int temperature) {
        for (Unit unit : getUnits()) {
            if (unit.getLevelBounds(null)) {
                unit.setColorTemperature(temperature);
            }
        }
    }

    /**
     * True when a unit takes an RGB or xy colour.
     */
    default boolean hasRgb() {
        for (Unit unit : getUnits()) {
            if (unit.getColorSupport() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The shown colour of the first unit, white without units.
     */
    default int getColor() {
        List<? extends Unit> units = getUnits();
        return units.isEmpty() ? Color.WHITE : units.get(0).getDisplayColor();
    }

    default void setColor(int color) {
        for (Unit unit : getUnits()) {
            unit.setColor(color);
        }
    }

    /**
     * The xy point of the first unit with an xy control, else of the first unit.
     */
    default PointF getXy() {
        List<? extends Unit> units = getUnits();
        for (Unit unit : units) {
            if (unit.fixtureType != null && unit.fixtureType.xyControl != null) {
                return unit.getColorPoint();
            }
        }
        return units.isEmpty() ? new PointF(0.375f, 0.375f) : units.get(0).getColorPoint();
    }

    default void setXy(float x, float y) {
        for (Unit unit : getUnits()) {
            unit.setColorXY(x, y);
        }
    }

    /**
     * True when a unit has a vertical control; its first one goes into control[0] when given.
     */
    default boolean hasVerticalControl(ColorControl[] control) {
        for (Unit unit : getUnits()) {
            Fixture vertical = unit.fixtureType != null ? unit.fixtureType.secondaryControl : null;
            if (vertical != null) {
                if (control != null && control.length > 0 && vertical instanceof ColorControl) {
                    control[0] = (ColorControl) vertical;
                }
                return true;
            }
        }
        return false;
    }

    default float getVerticalLevel() {
        return averageOf(this, FixtureControlType.FixtureControlTypeVertical);
    }

    default void setVerticalLevel(float level) {
        setAll(this, FixtureControlType.FixtureControlTypeVertical, level);
    }

    /**
     * The level of the units' slider control.
     */
    default float getAuxiliaryLevel() {
        return averageOf(this, FixtureControlType.FixtureControlTypeSlider);
    }

    default void setAuxiliaryLevel(float level) {
        setAll(this, FixtureControlType.FixtureControlTypeSlider, level);
    }

    default boolean hasBalance() {
        for (Unit unit : getUnits()) {
            if (unit.fixtureType != null && !unit.fixtureType.controlsOfType(FixtureControlType.FixtureControlTypeWhiteColorBalance).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    default float getColorBalance() {
        return averageOf(this, FixtureControlType.FixtureControlTypeWhiteColorBalance);
    }

    default void setColorBalance(float level) {
        setAll(this, FixtureControlType.FixtureControlTypeWhiteColorBalance, level);
    }

    /**
     * The label of the first unit; without units the string resId, or text when resId is 0.
     */
    default String resolveLabel(String text, int resId, Casa casa) {
        List<? extends Unit> units = getUnits();
        if (!units.isEmpty()) {
            return units.get(0).resolveLabel(text, resId, casa);
        }
        return resId > 0 && casa != null ? casa.getString(resId) : text;
    }

    /**
     * The average level of the first control of type in each unit that has one, 0 when none has.
     */
    private static float averageOf(ColorSource2 source, FixtureControlType type) {
        float sum = 0.0f;
        int count = 0;
        for (Unit unit : source.getUnits()) {
            Fixture control = firstOfType(unit, type);
            if (control != null) {
                sum += control.toLevel(control.getValue(unit.getState()));
                count++;
            }
        }
        return count > 0 ? sum / count : 0.0f;
    }

    /**
     * Sets the first control of type in each unit to level, on a copy of the unit's state that
     * is then applied.
     */
    private static void setAll(ColorSource2 source, FixtureControlType type, float level) {
        for (Unit unit : source.getUnits()) {
            Fixture control = firstOfType(unit, type);
            ValueRef state = unit.getState();
            if (control != null && state != null) {
                ValueRef copy = state.copy();
                control.setValue(control.fromLevel(level), copy);
                unit.applyState(copy, null);
            }
        }
    }

    private static Fixture firstOfType(Unit unit, FixtureControlType type) {
        if (unit == null || unit.fixtureType == null) {
            return null;
        }
        List<Fixture> controls = unit.fixtureType.controlsOfType(type);
        return controls.isEmpty() ? null : controls.get(0);
    }
}
