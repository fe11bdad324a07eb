package app.bluetooth.device;

import app.bluetooth.device.gatt.GattDevice;
import app.control.ConflictState;
import app.control.Network2;
import app.util.Log2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network's configuration as the units of a gateway link hold it. refresh compares the link
 * device's configuration revision with the network's (a newer one on the device is a conflict,
 * which ConflictResolver settles) and, while not synced, sends every entry of the configuration
 * on the COMMAND characteristic, one SyncConfigAction per entry.
 *
 * <p>Entry packet, signed with the manager key (key type 4): CONFIG_COMMAND, type (u16: the ConfigType value plus the entry's index),
 * the network revision (u16), then the entry as the subclass writes it. Once every entry is
 * acknowledged, ConfigWriteTask reads the configuration characteristic back: the revision the
 * units hold (u16).
 */
public abstract class GatewayConfig {
    public static final int CONFIG_COMMAND = 0x0B;

    public final Network2 network;
    public ConflictState conflictState = ConflictState.ConflictStateUnknown;
    /** The units hold this app's configuration; a new link starts unsynced, so it is sent once. */
    public boolean synced;
    /** Entries sent and not yet acknowledged. */
    public int pending;
    public boolean failed;

    public GatewayConfig(Network2 network) {
        this.network = network;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    /** Checks for a conflict and sends the configuration when it is not synced. */
    public void refresh() {
        BluetoothGateway gateway = network.controller != null ? network.controller.gateway : null;
        if (gateway == null || gateway.configuration != this || gateway.device.state != ConnectionState.ConnectionOpened) {
            return;
        }
        BtDevice device = gateway.device;
        if (conflictState == ConflictState.ConflictStateUnknown) {
            int deviceRevision = device instanceof GattDevice ? ((GattDevice) device).configRevision : 0;
            conflictState = deviceRevision > network.revision ? ConflictState.ConflictStateYes : ConflictState.ConflictStateNo;
            if (conflictState == ConflictState.ConflictStateYes) {
                gateway.connectPhase = 8;
            }
        }
        synchronized (this) {
            if (synced || pending > 0 || conflictState == ConflictState.ConflictStateYes) {
                return;
            }
            List<PacketWriter> packets = new ArrayList<>();
            try {
                writeEntries(device, packets);
            } catch (IOException e) {
                Log2.error(this + " refresh " + e, e);
                return;
            }
            if (packets.isEmpty()) {
                synced = true;
                return;
            }
            pending = packets.size();
            failed = false;
            gateway.connectPhase = 7;
            for (PacketWriter packet : packets) {
                SyncConfigAction action = new SyncConfigAction(gateway, device, packet);
                action.callback = success -> onEntryDone(gateway, success);
                action.timeoutMillis = 15000L;
                device.enqueueAction(action);
            }
        }
    }

    public synchronized void onEntryDone(BluetoothGateway gateway, boolean success) {
        failed |= !success;
        if (--pending > 0) {
            return;
        }
        synced = !failed;
        if (synced && gateway.device instanceof GattDevice) {
            // The revision the units now hold is read back from the configuration characteristic.
            GattDevice device = (GattDevice) gateway.device;
            ConfigWriteTask read = new ConfigWriteTask(device, device, value -> {
                if (value != null && value.length >= 2) {
                    device.configRevision = (value[0] & 0xff) << 8 | value[1] & 0xff;
                }
            });
            read.timeoutMillis = 15000L;
            device.enqueueAction(read);
        }
        if (gateway.connectPhase == 7) {
            gateway.connectPhase = 6;
        }
        Log2.debug(this + " sync done " + synced);
    }

    /** A packet for one entry, its header written. */
    public PacketWriter newEntry(BtDevice device, ConfigType type, int index) throws IOException {
        PacketWriter packet = new PacketWriter(device, 4, device.getMtu() - 3, true, 6);
        packet.writeByte(CONFIG_COMMAND);
        packet.writeShort(type.value | (index & 0xff));
        packet.writeShort(network.revision);
        return packet;
    }

    /** Adds the packets of every entry of the network's configuration. */
    public abstract void writeEntries(BtDevice device, List<PacketWriter> packets) throws IOException;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getClass().getSimpleName());
            json.put("synced", synced);
            json.put("pending", pending);
            json.put("conflictState", conflictState.ordinal());
            json.put("revision", network.revision);
        } catch (JSONException e) {
            Log2.error(this + " toJson " + e, e);
        }
        return json;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + network.name + ", synced=" + synced + ", " + conflictState + ")";
    }
}
