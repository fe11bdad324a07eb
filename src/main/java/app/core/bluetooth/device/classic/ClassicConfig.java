package app.core.bluetooth.device.classic;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConfigType;
import app.bluetooth.device.GatewayConfig;
import app.bluetooth.device.PacketWriter;
import app.control.Event;
import app.control.Network2;
import app.control.Scene;
import app.control.SceneEntry;
import app.control.Unit;
import app.control.ValueRef;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a network of regular (non-secure) devices. Entries, after the
 * GatewayConfig header:
 * <pre>
 * General  #0          mode, grade, channels (u16), settings flags (u16)
 * Unit     #unit id    group id, fixture id (u16), startup mode
 * Scene    #scene id   count, then per unit: unit id, state length, state bytes
 * Timer    #event id   enabled, type, start (TimeSchedule.encode, u32), duration (u16),
 *                      fade time (u16), count, then per target: scene id; all 0 for the
 *                      id of a removed event
 * </pre>
 */
public class ClassicConfig extends GatewayConfig {

    public ClassicConfig(Network2 network) {
        super(network);
    }

    @Override
    public void writeEntries(BtDevice device, List<PacketWriter> packets) throws IOException {
        PacketWriter general = newEntry(device, ConfigType.ConfigTypeGeneral, 0);
        general.writeByte(network.mode != null ? network.mode.ordinal() : 0);
        general.writeByte(network.grade != null ? network.grade.ordinal() : 0);
        general.writeShort(network.channels);
        general.writeShort(network.settingsFlags);
        packets.add(general);

        for (Unit unit : network.getUnitList()) {
            if (unit.deviceId <= 0) {
                continue;
            }
            PacketWriter packet = newEntry(device, ConfigType.ConfigTypeUnit, unit.deviceId);
            writeUnit(packet, unit);
            packets.add(packet);
        }

        for (Scene scene : network.getScenes()) {
            PacketWriter packet = newEntry(device, ConfigType.ConfigTypeScene, scene.sceneId);
            Map<Unit, ValueRef> states = scene.getMemberStates();
            packet.writeByte(states.size());
            for (Map.Entry<Unit, ValueRef> entry : states.entrySet()) {
                byte[] state = entry.getValue() != null ? entry.getValue().data : new byte[0];
                packet.writeByte(entry.getKey().deviceId);
                packet.writeByte(state.length);
                packet.write(state);
            }
            packets.add(packet);
        }

        for (Event event : network.getLocalEvents()) {
            PacketWriter packet = newEntry(device, ConfigType.ConfigTypeTimer, event.id);
            packet.writeByte(event.enabled ? 1 : 0);
            packet.writeByte(event.type != null ? event.type.ordinal() : 0);
            packet.writeInt(event.startTime != null ? event.startTime.encode() : 0);
            packet.writeShort(event.duration);
            packet.writeShort(event.fadeTime);
            List<SceneEntry> targets = event.getTargets();
            packet.writeByte(targets.size());
            for (SceneEntry target : targets) {
                packet.writeByte(target.scene != null ? target.scene.sceneId : target.sceneId);
            }
            packets.add(packet);
        }

        // The ids up to nextEventId that no event holds are removed events (Network2.removeEvent):
        // their timers are written cleared, every field 0 (off, no targets), so the units drop them.
        for (int id = 1; id <= network.nextEventId; id++) {
            if (network.findEventById(id) == null) {
                PacketWriter packet = newEntry(device, ConfigType.ConfigTypeTimer, id);
                packet.write(new byte[11]);
                packets.add(packet);
            }
        }
    }

    /** The unit entry's body. */
    public void writeUnit(PacketWriter packet, Unit unit) throws IOException {
        packet.writeByte(unit.groupId);
        packet.writeShort(unit.type);
        packet.writeByte(unit.startupMode != null ? unit.startupMode.ordinal() : 0);
    }
}
