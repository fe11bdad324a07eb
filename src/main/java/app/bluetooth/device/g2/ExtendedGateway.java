package app.bluetooth.device.g2;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.PacketWriter;
import app.bluetooth.device.SyncConfigAction;
import app.bluetooth.device.gatt.GattGateway;
import app.util.Log2;

import java.io.IOException;

/**
 * The gateway link of an extended network. Besides states it takes ExtendedCommands on the
 * COMMAND characteristic, signed with the manager key (key type 4): EXTENDED_COMMAND, type (ordinal), session id (u32), payload bytes.
 */
public class ExtendedGateway extends GattGateway {
    public static final int EXTENDED_COMMAND = 0x10;

    public ExtendedGateway(BluetoothConnector connector, BtDevice device) {
        super(connector, device);
    }

    /** The current connection's session: the first 4 bytes of the session nonce; 0 when closed. */
    public int getSessionId() {
        byte[] nonce = device.sessionNonce;
        if (nonce == null || nonce.length < 4) {
            return 0;
        }
        return (nonce[0] & 0xff) << 24 | (nonce[1] & 0xff) << 16 | (nonce[2] & 0xff) << 8 | (nonce[3] & 0xff);
    }

    public void sendCommand(ExtendedCommand command) {
        byte[] payload = command.payload != null ? command.payload.data : new byte[0];
        PacketWriter writer = new PacketWriter(device, 4, device.getMtu() - 3, true, 6);
        try {
            writer.writeByte(EXTENDED_COMMAND);
            writer.writeByte(command.type != null ? command.type.ordinal() : 0);
            writer.writeInt(command.sessionId);
            writer.write(payload);
        } catch (IOException e) {
            Log2.error(this + " sendCommand " + e, e);
            return;
        }
        SyncConfigAction action = new SyncConfigAction(this, device, writer);
        action.timeoutMillis = 15000L;
        device.enqueueAction(action);
    }
}
