package app.bluetooth.device.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.PacketWriter;
import app.bluetooth.device.PendingChange;
import app.control.Network2;
import app.control.Unit;
import app.control.ValueRef;
import app.util.ByteReader;
import app.util.ByteWriter;

import java.io.IOException;

/**
 * The gateway link to a network over one of its GattDevices: unit states go out as entries in
 * signed frames on the state characteristic and come back as notifications of it.
 * <pre>
 * out: unit id, scene id, state length, state bytes            (per entry, after the header)
 * in:  unit id, flags (1 online, 2 on), scene id, unit condition, state length, state bytes
 * </pre>
 */
public class GattGateway extends BluetoothGateway {

    public GattGateway(BluetoothConnector connector, BtDevice device) {
        super(connector, device);
    }

    /** Writes the entry when it fits the frame (packetSize); otherwise the frame goes out first. */
    @Override
    public boolean isEntryWritable(PendingChange change, ByteWriter writer) {
        byte[] state = change.value != null ? change.value.data : new byte[0];
        int limit = writer instanceof PacketWriter ? ((PacketWriter) writer).packetSize : device.getMtu() - 3;
        if (writer.size() + 3 + state.length > limit) {
            return false;
        }
        try {
            writer.writeByte(change.unit.deviceId);
            writer.writeByte(change.scene != null ? change.scene.sceneId : 0);
            writer.writeByte(state.length);
            writer.write(state);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public void writeStateFrame(BluetoothGattCharacteristic characteristic, PacketWriter packet, boolean hasChanges, long timestamp) {
        if (hasChanges && packet != null) {
            device.writeSignedData(packet, characteristic);
            lastFlushMillis = timestamp;
        }
    }

    @Override
    public void readIncomingState(ByteReader reader) throws IOException {
        Network2 network = device.network;
        while (reader.available() >= 5) {
            int unitId = reader.readByte() & 0xff;
            int flags = reader.readByte() & 0xff;
            int sceneId = reader.readByte() & 0xff;
            int condition = reader.readByte() & 0xff;
            byte[] state = reader.readBytes(reader.readByte() & 0xff);
            Unit unit = network != null ? network.findUnitById(unitId) : null;
            if (unit != null) {
                unit.applyStateFromAir(new ValueRef(0, state), sceneId, (flags & 1) != 0, (flags & 2) != 0, 2, condition);
            }
        }
    }
}
