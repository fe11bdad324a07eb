package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.Network2;
import app.control.Unit;
import app.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * A network job that queries the status of every addressed DALI device, one unit at a time: one
 * request per unit with a QUERY STATUS for each address. State 3 waits for the unit's answers;
 * state 2 goes on with the next unit.
 */
public class StatusTask extends NetworkTask {
    /** Devices whose status was updated. */
    public int updateCount;
    /** Units whose answers were handled. */
    public int requestCount;
    public int unitIndex;

    public StatusTask(Network2 network) {
        super(network);
    }

    @Override
    public void start() {
        unitIndex = 0;
        super.start();
    }

    @Override
    public void step() {
        if (state != 2) {
            return;
        }
        List<Unit> units = network != null ? network.getUnits() : new ArrayList<>();
        while (unitIndex < units.size()) {
            Unit u = units.get(unitIndex++);
            DaliBus bus = u.online ? u.getDaliDevice() : null;
            if (bus == null || !bus.isAdapterReady()) {
                continue;
            }
            List<DaliDevice> devices = bus.listActiveDevices();
            if (devices.isEmpty()) {
                continue;
            }
            byte[] addresses = new byte[devices.size()];
            Loader request = bus.submitRequest(false, new StatusDoneHandler(this));
            request.label = "DALI STATUS @" + u.deviceId;
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = (byte) devices.get(i).address;
                request.queryStatus(devices.get(i).address);
            }
            request.addListener(new StatusResponseHandler(this, addresses));
            activeFlag = 1;
            state = 3;
            return;
        }
        Log2.debug(this + ": " + requestCount + " units, " + updateCount + " status updates");
        finish();
    }

    @Override
    public String toString() {
        return "DALI STATUS (" + (network != null ? network.name : null) + ")";
    }
}
