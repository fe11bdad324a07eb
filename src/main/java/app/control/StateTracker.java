package app.control;

import java.util.ArrayList;
import java.util.List;

/**
 * The nearby units of a network, the ones a Bluetooth device has been seen for, controlled
 * together from the grid's nearby cell.
 */
public class StateTracker extends Action {
    public final Network2 network;

    public StateTracker(Network2 network) {
        this.network = network;
    }

    @Override
    public List<Unit> getUnits() {
        ArrayList<Unit> units = new ArrayList<>();
        for (Unit unit : network.getUnitList()) {
            if (unit.device != null) {
                units.add(unit);
            }
        }
        return units;
    }

    /**
     * The highest level among the nearby units that are online, 0 when none is.
     */
    @Override
    public float getLevel() {
        float level = 0.0f;
        for (Unit unit : getUnits()) {
            if (unit.online) {
                level = Math.max(level, unit.getLevel());
            }
        }
        return level;
    }

    @Override
    public void setLevel(float level) {
        for (Unit unit : getUnits()) {
            unit.setLevel(level);
        }
    }

    @Override
    public String toString() {
        return "StateTracker(" + network.name + ")";
    }
}
