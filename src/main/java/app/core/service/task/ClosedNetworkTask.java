package app.core.service.task;

import app.control.Network2;
import app.control.Registry;
import app.control.Unit;
import app.dali.device.DaliDevice;
import app.dali.device.DataSink;
import app.dali.device.UnitReader;
import app.util.Log2;

/**
 * Extended data logging of a network whose gateway options have it on (Network2.isClosed, option
 * bit 4): goes through the DALI devices of every unit and reads their gear and lamp details
 * (operating time, starts, temperatures, voltages), which the readers keep in the devices; the
 * unit's registry is then stored and synced.
 */
public class ClosedNetworkTask extends UnitReader {

    public ClosedNetworkTask(Network2 network) {
        super(network);
        tag = "MT_EXTENDED_" + (network != null ? network.name : "");
    }

    @Override
    public boolean processDevice(DaliDevice d) {
        if (d == null) {
            return false;
        }
        DataSink reader = d.createReader();
        if (reader == null) {
            Log2.debug(tag + ": no reader for " + d);
            return false;
        }
        reader.readGearDetails(null);
        reader.readLampDetails(null);
        updateCount++;
        return true;
    }

    @Override
    public void onUnitProcessed(Unit u) {
        if (u == null || updateCount == 0) {
            return;
        }
        Registry registry = u.getUnitDetails();
        if (registry != null && registry.enabled) {
            registry.cache.put("extended_time", System.currentTimeMillis());
            registry.dirty = true;
            registry.needsSync = true;
            registry.commit();
        }
    }
}
