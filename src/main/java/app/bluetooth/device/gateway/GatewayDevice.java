package app.bluetooth.device.gateway;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.GattEvent;
import app.bluetooth.device.GattEventType;
import app.bluetooth.device.PacketWriter;
import app.bluetooth.device.gatt.GattDevice;
import app.control.Network2;
import app.control.UnitAddress;
import app.util.ByteWriter;
import app.util.ChecksumCalculator;
import app.util.Log2;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Bluetooth gateway unit. Its packets are encrypted (PacketWriter leaves 4 header bytes for
 * them): onPayload writes the packet sequence into the header (u32), encrypts everything after it
 * with AES-128-CTR (IV: the first 8 session nonce bytes, the sequence, 4 zero bytes) and appends
 * a 16-byte AES-CMAC over the first 8 nonce bytes and the packet so far. The key is the network's
 * visitor key (key type 3) or manager key (4); other key types go out unencrypted, without tag.
 * The gateway tells that it left its network by notifying UNPAIR_UUID with a first byte other
 * than 0, which reaches the actions as Event_wasUnpaired (UnpairRequest waits for it).
 */
public class GatewayDevice extends GattDevice {

    public GatewayDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }

    @Override
    public void onPayload(ByteWriter writer, int sequence) {
        writer.writeIntAt(sequence, 0);
        int keyType = writer instanceof PacketWriter ? ((PacketWriter) writer).keyType : 0;
        Network2 network = this.network;
        byte[] key = null;
        if (network != null) {
            key = keyType == 3 ? network.visitorKey : keyType == 4 ? network.managerKey : null;
        }
        if (key == null || key.length != 16) {
            return;
        }
        try {
            byte[] nonce = new byte[8];
            if (sessionNonce != null) {
                System.arraycopy(sessionNonce, 0, nonce, 0, Math.min(8, sessionNonce.length));
            }
            byte[] iv = new byte[16];
            System.arraycopy(nonce, 0, iv, 0, 8);
            iv[8] = (byte) (sequence >>> 24);
            iv[9] = (byte) (sequence >>> 16);
            iv[10] = (byte) (sequence >>> 8);
            iv[11] = (byte) sequence;
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] buffer = writer.getBuffer();
            int length = writer.size() - 4;
            byte[] encrypted = cipher.doFinal(buffer, 4, length);
            System.arraycopy(encrypted, 0, buffer, 4, length);
            ChecksumCalculator mac = new ChecksumCalculator(key);
            mac.update(nonce, 0, 8);
            mac.update(buffer, 0, writer.size());
            byte[] tag = new byte[16];
            mac.finish(tag);
            writer.write(tag);
        } catch (Exception e) {
            Log2.error(this + " onPayload " + e, e);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] value = characteristic.getValue();
        if (BluetoothConnector.UNPAIR_UUID.equals(characteristic.getUuid()) && value != null && value.length > 0 && value[0] != 0) {
            dispatchEvent(new GattEvent(GattEventType.Event_wasUnpaired));
        }
    }
}
