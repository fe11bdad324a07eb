package app.core.bluetooth.device.secure;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConfigType;
import app.bluetooth.device.PacketWriter;
import app.control.Network2;
import app.control.Unit;
import app.core.bluetooth.device.classic.ClassicConfig;

import java.io.IOException;
import java.util.List;

/**
 * The configuration of a network of secure devices: the classic entries, each unit entry also
 * carrying the unit's address (secure units check it), plus the gateway entry (Gateway #0: the
 * gateway values T1 and T2, u16 each).
 */
public class SecureConfig extends ClassicConfig {

    public SecureConfig(Network2 network) {
        super(network);
    }

    @Override
    public void writeEntries(BtDevice device, List<PacketWriter> packets) throws IOException {
        super.writeEntries(device, packets);
        PacketWriter gateway = newEntry(device, ConfigType.ConfigTypeGateway, 0);
        gateway.writeShort(network.gwT1);
        gateway.writeShort(network.gwT2);
        packets.add(gateway);
    }

    @Override
    public void writeUnit(PacketWriter packet, Unit unit) throws IOException {
        super.writeUnit(packet, unit);
        packet.write(unit.address != null ? unit.address.bytes : new byte[6]);
    }
}
