package app.core.service.task;

import java.util.Map;

import app.control.Network2;
import app.control.Registry;
import app.control.Unit;
import app.dali.device.NetworkTask;
import app.util.Log2;

/**
 * Sensor logging of a network whose gateway options have logging on (Network2.isDemo, option bit
 * 1): once per interval every online unit's latest sensor values are written to its registry,
 * which stores them and marks the unit changed so the network syncs them.
 */
public class DemoNetworkTask extends NetworkTask {

    public DemoNetworkTask(Network2 network) {
        super(network);
    }

    @Override
    public void step() {
        if (state != 2) {
            return;
        }
        int logged = 0;
        for (Unit unit : network.getUnits()) {
            if (!unit.online || unit.sensorValues.isEmpty()) {
                continue;
            }
            Registry registry = unit.getUnitDetails();
            if (registry == null || !registry.enabled) {
                continue;
            }
            long now = System.currentTimeMillis();
            synchronized (unit.sensorValues) {
                for (Map.Entry<Object, Double> value : unit.sensorValues.entrySet()) {
                    registry.cache.put("sensor_" + value.getKey(), value.getValue());
                }
            }
            registry.cache.put("sensor_time", now);
            registry.dirty = true;
            registry.needsSync = true;
            registry.commit();
            logged++;
        }
        Log2.debug(this + ": logged sensors of " + logged + " units");
        finish();
    }

    @Override
    public String toString() {
        return "MT_SENSORS_" + network.name;
    }
}
