/*
 * A mode entry of a unit: a named, ordered, selectable action that carries a value reference and a
 * flag for taking part in cycling. Each setter changes its field only when the new value differs,
 * then tells the owning unit through notifyChanged. Value and selection changes pass true as the
 * first flag; name changes pass false.
 */
package app.control;

import veldenia.ambi.ui.Casa;

import app.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ControlItem extends Action {

    public Unit unit;
    public String name;
    public ValueRef value;
    public int order;
    public boolean selected;
    /** Whether the mode takes part in cycling through the unit's modes; saved as "cycle". */
    public boolean cycle;

    /**
     * Looks the stored name up as a string resource in the Casa's resources and lets the unit
     * resolve the label from it; without a unit, controller or Casa, the raw name is returned.
     */
    public String name() {
        if (unit != null && unit.controller != null) {
            Casa casa = unit.controller.domain.casa;
            if (casa != null) {
                int res = casa.getResources().getIdentifier(name, "string", "veldenia.sylvania");

                return unit.resolveLabel(name, res, casa);
            }
        }

        return name;
    }

    public void setName(String name) {
        byte[] bytes = UiUtils.EMPTY_BYTES;
        if (!Objects.equals(name, this.name)) {
            this.name = name;

            if (unit != null) {
                unit.notifyChanged(false, false);
            }
        }
    }

    /**
     * Names the mode by a string key (unit_mode1 ...) that name() localizes, unless the mode
     * already has a name of its own from its saved config.
     */
    public void setNameKey(String key) {
        if (name == null) {
            setName(key);
        }
    }

    /**
     * When the unit's fixture type has a fixed value, that value overrides a null or different
     * stored value; a stored value whose id equals the fixture's valueId is kept.
     */
    public ValueRef getEffectiveValue() {
        if (unit != null) {
            FixtureInfo info = unit.fixtureType;

            if (info != null && info.hasFixedValue()) {
                if (value == null || value.id != info.valueId) {
                    return info.getFixedValue();
                }
            }
        }

        return value;
    }

    public void setValue(ValueRef value) {
        byte[] bytes = UiUtils.EMPTY_BYTES;
        if (!Objects.equals(value, this.value)) {
            this.value = value;

            if (unit != null) {
                unit.notifyChanged(true, false);
            }
        }
    }

    public void setSelected(boolean value) {
        if (value != selected) {
            selected = value;

            if (unit != null) {
                unit.notifyChanged(true, false);
            }
        }
    }

    @Override
    public List<Unit> getUnits() {
        // The list always holds exactly one entry, which is null when the item has no unit.
        ArrayList<Unit> units = new ArrayList<>();
        units.add(unit);
        return units;
    }

    public int getOrder() {
        return order;
    }
}
