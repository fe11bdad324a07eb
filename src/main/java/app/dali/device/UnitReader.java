package app.dali.device;

import app.control.Network2;
import app.control.Unit;
import app.util.Log2;

import java.util.ArrayList;
import java.util.List;

/**
 * A network job that goes through the DALI units of the network one at a time and, on each,
 * through the devices on its bus. processDevice queues the reads of one device and returns true
 * when it did; the device is finished once the bus has run them, and the unit once all its
 * devices are (onUnitProcessed). State 3 waits for the bus; state 2 goes on with the next unit.
 */
public abstract class UnitReader extends NetworkTask {
    /** Names the job in the log. */
    public String tag = "MT_UNITS";
    /** Values read on the current unit. */
    public int updateCount;
    public int unitIndex;
    public Unit unit;
    public DaliBus bus;
    public final List<DaliDevice> pending = new ArrayList<>();

    public UnitReader(Network2 network) {
        super(network);
    }

    /** Queues the reads of one device; true when the device has something to read. */
    public abstract boolean processDevice(DaliDevice d);

    /** All devices of u are read. */
    public abstract void onUnitProcessed(Unit u);

    @Override
    public void start() {
        unitIndex = 0;
        unit = null;
        bus = null;
        pending.clear();
        super.start();
    }

    @Override
    public void step() {
        if (state != 2) {
            // waiting for the bus
            return;
        }
        List<Unit> units = network != null ? network.getUnits() : new ArrayList<>();
        while (unitIndex < units.size()) {
            Unit u = units.get(unitIndex++);
            DaliBus b = u.online ? u.getDaliDevice() : null;
            if (b == null || !b.isAdapterReady()) {
                continue;
            }
            activeFlag = 1;
            if (startUnit(u, b) > 0) {
                return;
            }
        }
        Log2.debug(tag + ": all units done");
        finish();
    }

    /**
     * Starts on the devices of unit's bus b.
     *
     * @return the number of devices to go through
     */
    public int startUnit(Unit unit, DaliBus b) {
        this.unit = unit;
        this.bus = b;
        updateCount = 0;
        pending.clear();
        pending.addAll(b.listActiveDevices());
        int count = pending.size();
        Log2.debug(tag + ": start unit " + unit + " with " + count + " DALI devices");
        if (count > 0) {
            nextDevice();
        }
        return count;
    }

    /**
     * Queues the next device that has something to read, with a step that finishes it once the
     * bus ran its reads; with none left the unit ends after the reads queued so far.
     */
    public void nextDevice() {
        activeFlag = 1;
        DaliBus b = bus;
        while (!pending.isEmpty()) {
            DaliDevice d = pending.remove(0);
            if (processDevice(d)) {
                state = 3;
                b.submitRequest(false, new RunnableCallback(this::deviceFinished));
                return;
            }
        }
        state = 3;
        b.submitRequest(false, new RequestSequenceEndHandler(this, this));
    }

    /** The reads of the current device ran. */
    public void deviceFinished() {
        nextDevice();
    }

    @Override
    public String toString() {
        return tag;
    }
}
