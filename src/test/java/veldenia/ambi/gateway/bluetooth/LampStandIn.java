package veldenia.ambi.gateway.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import app.bluetooth.device.DeviceAction;
import app.bluetooth.device.GatewayConfig;
import app.bluetooth.device.gatt.GattDevice;
import app.control.UnitAddress;
import app.util.ByteReader;
import app.util.ByteWriter;
import app.util.ChecksumCalculator;
import app.util.UiUtils;
import standin.CloudServer;

/**
 * Stand-in for a plain Bluetooth lamp (kind KIND_LAMP), the outside device of the Bluetooth jobs.
 * It lives under src/test/java, not stubs/, because it drives Robolectric's Bluetooth shadows:
 * advertise() hands its scan record as a real ScanResult to the app's running scan
 * (BluetoothConnector.Scanner, registered with ShadowBluetoothLeScanner) and to the scans started
 * later.
 *
 * <p>The record holds the flags and name AD structures and the manufacturer data that
 * BluetoothConnector defines: COMPANY_ID (least significant byte first), then the
 * ADVERTISEMENT_HEADER bytes of kind, protocol, flags, network id, unit id, fixture id, firmware,
 * vendor id, condition and scene, written with the app's ByteWriter (most significant first),
 * then the unit state.
 *
 * <p>A connection (ShadowBluetoothDevice.connectGatt) gets the lamp service SERVICE_UUID with
 * STATE_UUID (read: the state layout GattDevice parses: session nonce, protocol, flags, network
 * and unit id, firmware, vendor firmware and id, add-on, pending version, config revision) and
 * COMMAND_UUID (write). ShadowBluetoothGatt answers reads from the characteristics' values and
 * acknowledges writes; the stand-in sits between it and the app's callback, parses each write
 * (COMMAND_IDENTIFY seconds) and acknowledges it with writeStatus (GATT_SUCCESS unless a test
 * makes the lamp refuse).
 *
 * <p>It also offers STATUS_UUID (the hardware configuration), PAIRING_UUID, UNPAIR_UUID,
 * configCharacteristicUuid and otaCharacteristicUuid, and plays a secure lamp (secure()) or a
 * gateway (kind KIND_GATEWAY) too: see onWrite and the methods it calls for the layouts.
 */
public class LampStandIn {
    public final String address;
    public String name = "Lamp";
    public int kind = BluetoothConnector.KIND_LAMP;
    public int protocolVersion = 11;
    public int flags = 0x20;
    public long networkId;
    public int unitId;
    public int fixtureId = 101;
    public int firmware = 0x0105;
    public int vendorId;
    public int condition;
    public int sceneId;
    public byte[] state = {0};
    public int rssi = -50;
    public byte[] sessionNonce = {1, 2, 3, 4, 5, 6, 7, 8};
    public int vendorFirmware;

    /** Connections the app opened, and the seconds of the last identify command (0: none). */
    public int connections;
    public int identifySeconds;
    /** The status the lamp answers writes with; another than GATT_SUCCESS refuses them. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;

    /** What pairing gave the lamp: the network's keys, revision and mode (null keys: unpaired). */
    public byte[] visitorKey;
    public byte[] managerKey;
    public int revision;
    public int mode;
    /** Writes whose signature did not match the network's key; they are refused. */
    public int badSignatures;
    /**
     * A secure lamp (KIND_SECURE) answers the pairing challenge with an ECDSA P-256 signature made
     * with this key pair; the cloud publishes its public half under keyId (publicKey()).
     */
    public KeyPair signingKey;
    public int keyId = 7;
    /** Signs the challenge with another key than the published one, as a forged lamp would. */
    public boolean forged;
    /** The characteristics the app sees, and the link to notify it through. */
    public BluetoothGattCharacteristic pairingChar;
    public BluetoothGattCharacteristic commandChar;
    public BluetoothGattCharacteristic unpairChar;
    public BluetoothGattCharacteristic configChar;
    public BluetoothGattCharacteristic otaChar;
    public BluetoothGattCharacteristic stateChar;
    /** A gateway (KIND_GATEWAY): the key that signed the last packet, null when unsigned. */
    public byte[] signedBy;
    public BluetoothGatt gatt;
    public Relay relay;
    /** The time last set (COMMAND 0A): year, month, day, hour, minute, second, UTC offset in minutes. */
    public int[] clock;
    /** The configuration entries written (COMMAND 0B) by type, and the revision they carried. */
    public final Map<Integer, byte[]> config = new TreeMap<>();
    public int configRevision;
    /** Reads of the configuration characteristic, which answers configRevision (u16). */
    public int configReads;
    /** The secret the cloud knows the lamp by (registerAt); it checks the cloud's unpair key. */
    public byte[] unpairSecret;
    /** Set while the lamp takes an unsigned UNPAIR 03, as just after it is switched on. */
    public boolean unpairWindow;
    /** The firmware update in progress: announced version and block count, blocks taken, the block being received. */
    public int updateVersion;
    public int updateBlocks;
    public int blocksTaken;
    public ByteWriter block;
    /** The hardware configuration on the status characteristic (advertise with FLAG_HARDWARE_CONFIG). */
    public byte[] hardwareConfig = {};
    /** The lamp loses the link instead of taking the block after this many blocks (-1: never). */
    public int dropAfterBlocks = -1;
    /** Answers the app's OTA writes from the lamp's radio, so a writer waiting for them wakes. */
    public ExecutorService radio;
    public Handler handler;

    public LampStandIn(String address) {
        this.address = address;
    }

    /** A secure lamp with its own signing key. */
    public static LampStandIn secure(String address) throws GeneralSecurityException {
        LampStandIn lamp = new LampStandIn(address);
        lamp.kind = BluetoothConnector.KIND_SECURE;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        lamp.signingKey = generator.generateKeyPair();
        return lamp;
    }

    /** The public key as the cloud publishes it: 04, X, Y (65 bytes). */
    public byte[] publicKey() {
        ECPoint w = ((ECPublicKey) signingKey.getPublic()).getW();
        byte[] key = new byte[65];
        key[0] = 4;
        copyUnsigned(w.getAffineX(), key, 1);
        copyUnsigned(w.getAffineY(), key, 33);
        return key;
    }

    static void copyUnsigned(BigInteger value, byte[] out, int offset) {
        byte[] bytes = value.toByteArray();
        int n = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - n, out, offset + 32 - n, n);
    }

    /** The manufacturer data after the company id. */
    public byte[] payload() throws IOException {
        ByteWriter out = new ByteWriter(BluetoothConnector.ADVERTISEMENT_HEADER + state.length);
        out.writeByte(kind);
        out.writeByte(protocolVersion);
        out.writeShort(flags);
        out.writeShort((int) (networkId >>> 32));
        out.writeInt((int) networkId);
        out.writeByte(unitId);
        out.writeShort(fixtureId);
        out.writeShort(firmware);
        out.writeByte(vendorId);
        out.writeByte(condition);
        out.writeByte(sceneId);
        out.write(state);
        return out.toByteArray();
    }

    /** The value of the state characteristic, in GattDevice's layout. */
    public byte[] stateValue() throws IOException {
        ByteWriter out = new ByteWriter(GattDevice.STATE_LENGTH);
        out.write(sessionNonce, 0, 8);
        out.writeByte(protocolVersion);
        out.writeShort(flags);
        out.writeShort((int) (networkId >>> 32));
        out.writeInt((int) networkId);
        out.writeByte(unitId);
        out.writeShort(firmware);
        out.writeShort(vendorFirmware);
        out.writeByte(vendorId);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(configRevision);
        return out.toByteArray();
    }

    /** The whole scan record: flags, manufacturer data, complete local name. */
    public byte[] scanRecord() throws IOException {
        byte[] payload = payload();
        byte[] nameBytes = name.getBytes("UTF-8");
        ByteWriter out = new ByteWriter(8 + payload.length + nameBytes.length);
        out.write(new byte[] {2, 0x01, 0x06});
        out.writeByte(3 + payload.length);
        out.writeByte(0xFF);
        out.writeByte(BluetoothConnector.COMPANY_ID & 0xff);
        out.writeByte(BluetoothConnector.COMPANY_ID >> 8 & 0xff);
        out.write(payload);
        out.writeByte(1 + nameBytes.length);
        out.writeByte(0x09);
        out.write(nameBytes);
        return out.toByteArray();
    }

    /**
     * Sends one advertisement to the scans running on the adapter; the shadow scanner keeps it
     * and hands it again to each scan started later, as a lamp that keeps advertising.
     */
    public void advertise(BluetoothAdapter adapter) throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The app called connectGatt: offer the service and report the link up, as a lamp does, later. */
    public void onNewGattConnection(BluetoothGatt gatt) {
        connections++;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothConnector.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        stateChar = new BluetoothGattCharacteristic(BluetoothConnector.STATE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        stateChar.addDescriptor(new BluetoothGattDescriptor(DeviceAction.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.allowCharacteristicNotification(stateChar);
        try {
            stateChar.setValue(stateValue());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        service.addCharacteristic(stateChar);
        commandChar = writable(service, BluetoothConnector.COMMAND_UUID, shadow);
        pairingChar = writable(service, BluetoothConnector.PAIRING_UUID, shadow);
        unpairChar = writable(service, BluetoothConnector.UNPAIR_UUID, shadow);
        otaChar = writable(service, BluetoothConnector.otaCharacteristicUuid, shadow);
        BluetoothGattCharacteristic statusChar = new BluetoothGattCharacteristic(BluetoothConnector.STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        statusChar.setValue(hardwareConfig);
        service.addCharacteristic(statusChar);
        configChar = new BluetoothGattCharacteristic(BluetoothConnector.configCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        configChar.setValue(new byte[] {(byte) (configRevision >> 8), (byte) configRevision});
        service.addCharacteristic(configChar);
        addCharacteristics(shadow, service);
        shadow.addDiscoverableService(service);
        this.gatt = gatt;
        relay = new Relay(shadow.getGattCallback());
        shadow.setGattCallback(relay);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        handler.post(() -> shadow.notifyConnection(address));
    }

    /** Adds a kind's own characteristics to the lamp service of a new connection (none for a lamp). */
    public void addCharacteristics(ShadowBluetoothGatt shadow, BluetoothGattService service) {
    }

    /** A characteristic the app writes and that notifies (with its CCCD). */
    static BluetoothGattCharacteristic writable(BluetoothGattService service, UUID uuid, ShadowBluetoothGatt shadow) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DeviceAction.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.allowCharacteristicNotification(characteristic);
        return characteristic;
    }

    /**
     * What the app wrote to a characteristic; returns the status the lamp acknowledges it with.
     * Packets signed with a network key (PacketWriter.send) carry the first macLength bytes of
     * ChecksumCalculator(key) over the session nonce and the bytes after the MAC.
     */
    public int onWrite(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
            return writeStatus;
        }
        try {
            boolean gateway = kind == BluetoothConnector.KIND_GATEWAY;
            if (BluetoothConnector.otaCharacteristicUuid.equals(uuid)) {
                onUpdate(value);
                return BluetoothGatt.GATT_SUCCESS;
            }
            byte[] open = gateway ? openGatewayPacket(value) : value;
            if (BluetoothConnector.COMMAND_UUID.equals(uuid)) {
                // Unpaired: unsigned; paired: a 4-byte MAC with the visitor or manager key first
                // (a gateway: the packet's tag).
                byte[] command = visitorKey == null ? open : gateway ? (signedBy != null ? open : null) : signed(value, 4);
                if (command == null) {
                    badSignatures += gateway ? 1 : 0;
                    return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
                }
                onCommand(command);
            } else if (BluetoothConnector.PAIRING_UUID.equals(uuid)) {
                return onPairing(open);
            } else if (BluetoothConnector.UNPAIR_UUID.equals(uuid)) {
                return onUnpair(open);
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * A gateway's packet (GatewayDevice.onPayload): the sequence (u32), then the body; signed with
     * a network key the body is AES-128-CTR encrypted (IV: session nonce, sequence, 4 zero bytes)
     * and followed by a 16-byte ChecksumCalculator tag over nonce and packet. Returns the body;
     * signedBy is the key whose tag matched, null for an unsigned packet.
     */
    public byte[] openGatewayPacket(byte[] value) throws GeneralSecurityException {
        signedBy = null;
        for (byte[] key : new byte[][] {visitorKey, managerKey}) {
            if (key == null || value.length < 20) {
                continue;
            }
            byte[] packet = Arrays.copyOf(value, value.length - 16);
            if (Arrays.equals(mac(key, packet, 16), Arrays.copyOfRange(value, packet.length, value.length))) {
                byte[] iv = new byte[16];
                System.arraycopy(sessionNonce, 0, iv, 0, 8);
                System.arraycopy(value, 0, iv, 8, 4);
                Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                signedBy = key;
                return cipher.doFinal(packet, 4, packet.length - 4);
            }
        }
        return Arrays.copyOfRange(value, 4, value.length);
    }

    /**
     * A command after its MAC: COMMAND_IDENTIFY seconds (u16); 0A time (BluetoothGateway.sendTime:
     * year u16, month, day, hour, minute, second, UTC offset u16, ...); GatewayConfig.CONFIG_COMMAND
     * entry (type u16, revision u16, body).
     */
    public void onCommand(byte[] command) throws IOException {
        ByteReader in = new ByteReader(command);
        int opcode = in.readByte() & 0xff;
        if (opcode == BluetoothConnector.COMMAND_IDENTIFY) {
            identifySeconds = in.readUnsignedShort();
        } else if (opcode == 0x0A) {
            clock = new int[] {in.readUnsignedShort(), in.readByte(), in.readByte(), in.readByte(), in.readByte(),
                    in.readByte(), (short) in.readUnsignedShort()};
        } else if (opcode == GatewayConfig.CONFIG_COMMAND) {
            int type = in.readUnsignedShort();
            configRevision = in.readUnsignedShort();
            config.put(type, in.readBytes());
            configChar.setValue(new byte[] {(byte) (configRevision >> 8), (byte) configRevision});
        }
    }

    /**
     * The value after a MAC of macLength bytes (offset 0 for non-legacy packets) when it matches
     * the visitor or the manager key, else null.
     */
    public byte[] signed(byte[] value, int macLength) throws GeneralSecurityException {
        if (value.length < macLength) {
            return null;
        }
        byte[] rest = Arrays.copyOfRange(value, macLength, value.length);
        for (byte[] key : new byte[][] {visitorKey, managerKey}) {
            if (key != null && Arrays.equals(mac(key, rest, macLength), Arrays.copyOf(value, macLength))) {
                return rest;
            }
        }
        badSignatures++;
        return null;
    }

    public byte[] mac(byte[] key, byte[] data, int length) throws GeneralSecurityException {
        ChecksumCalculator calculator = new ChecksumCalculator(key);
        calculator.update(sessionNonce, 0, 8);
        calculator.update(data, 0, data.length);
        byte[] out = new byte[16];
        calculator.finish(out);
        return Arrays.copyOf(out, length);
    }

    /**
     * The pairing characteristic: 01 pair (plain: unit id, network id, visitor key, manager key,
     * revision, mode; secure: manager key, network id, revision, mode, unit id, visitor key), 0B
     * challenge (32 random bytes, answered by a notification 0B, key id, signature), 02 unpair
     * (a 16-byte MAC with the manager key) and 04 unpair with the cloud's key (CloudServer.unpairKey).
     */
    public int onPairing(byte[] value) throws IOException, GeneralSecurityException {
        ByteReader in = new ByteReader(value);
        int opcode = in.readByte() & 0xff;
        if (opcode == 1 && visitorKey == null) {
            boolean secure = kind == BluetoothConnector.KIND_SECURE;
            int unit = secure ? 0 : in.readByte() & 0xff;
            byte[] keyFirst = secure ? in.readBytes(16) : null;
            long id = (long) in.readUnsignedShort() << 32 | in.readInt() & 0xffffffffL;
            if (secure) {
                managerKey = keyFirst;
                revision = in.readUnsignedShort();
                mode = in.readByte() & 0xff;
                unit = in.readByte() & 0xff;
                visitorKey = in.readBytes(16);
            } else {
                visitorKey = in.readBytes(16);
                managerKey = in.readBytes(16);
                revision = in.readUnsignedShort();
                mode = in.readByte() & 0xff;
            }
            networkId = id;
            unitId = unit;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (opcode == 0x0B && signingKey != null) {
            byte[] nonce = in.readBytes(32);
            ByteWriter message = new ByteWriter(48);
            message.write(UnitAddress.parse(address).bytes);
            message.write(sessionNonce);
            message.write(nonce);
            KeyPair key = signingKey;
            if (forged) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                key = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key.getPrivate());
            signer.update(message.toByteArray());
            ByteWriter answer = new ByteWriter(69);
            answer.writeByte(0x0B);
            answer.writeInt(keyId);
            answer.write(rawSignature(signer.sign()));
            notifyApp(pairingChar, answer.toByteArray());
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (opcode == 2 && managerKey != null && (kind == BluetoothConnector.KIND_GATEWAY ? signedBy == managerKey
                : Arrays.equals(mac(managerKey, new byte[0], 16), Arrays.copyOfRange(value, 1, 17)))) {
            leaveNetwork();
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (opcode == 4 && unpairSecret != null
                && Arrays.equals(CloudServer.unpairKey(unpairSecret, sessionNonce), Arrays.copyOfRange(value, 1, value.length))) {
            leaveNetwork();
            return BluetoothGatt.GATT_SUCCESS;
        }
        badSignatures += opcode == 2 || opcode == 4 ? 1 : 0;
        return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }

    /** Makes the lamp known to the cloud, which can then hand out its unpair key. */
    public void registerAt(CloudServer cloud) {
        unpairSecret = UiUtils.randomBytes(16);
        cloud.unpairSecrets.put(UnitAddress.parse(address).toHex().toUpperCase(), unpairSecret);
    }

    /** UNPAIR 03: leaves the network while unpairWindow is open; notifies 1 when done, else 0. */
    public int onUnpair(byte[] value) {
        boolean ok = value.length == 1 && value[0] == 3 && unpairWindow;
        if (ok) {
            leaveNetwork();
        }
        notifyApp(unpairChar, new byte[] {(byte) (ok ? 1 : 0)});
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * The OTA characteristic (FirmwareUpdateProcess): 01 announce (version, device, board, flags,
     * block count as u16, signature), answered 0xFFFA (block checksums as the app computes them);
     * 02 block header, 03 fragment, 04 commit, answered with the count of blocks taken (u16, least
     * significant first) or 0xFFFD when the block's checksum is wrong; 06 rollback. After the last
     * block the lamp runs the new version. With dropAfterBlocks the link is lost at that commit.
     */
    public void onUpdate(byte[] value) throws IOException {
        ByteReader in = new ByteReader(value);
        int opcode = in.readByte();
        if (opcode == 1) {
            updateVersion = in.readUnsignedShort();
            in.readBytes(6);
            updateBlocks = in.readUnsignedShort();
            blocksTaken = 0;
            notifyApp(otaChar, new byte[] {(byte) 0xFA, (byte) 0xFF});
        } else if (opcode == 2) {
            block = new ByteWriter(256);
            block.write(in.readBytes());
        } else if (opcode == 3 && block != null) {
            block.write(in.readBytes());
        } else if (opcode == 4 && blocksTaken == dropAfterBlocks) {
            block = null;
            shadowOf(gatt).notifyDisconnection(address);
        } else if (opcode == 4 && block != null) {
            byte[] data = block.toByteArray();
            int crc = UiUtils.checksum(0, data, 4, data.length - 4);
            boolean ok = (data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24) == crc;
            int answer = ok ? ++blocksTaken : 0xFFFD;
            if (ok && blocksTaken == updateBlocks) {
                firmware = updateVersion;
            }
            notifyApp(otaChar, new byte[] {(byte) answer, (byte) (answer >> 8)});
            block = null;
        } else if (opcode == 6) {
            block = null;
            updateBlocks = 0;
        }
    }

    /**
     * A firmware image in FirmwarePackage's format 0xCA5A0002: format, checksum (UiUtils.checksum
     * of the rest), version, device, board, flags, block count, then the blocks (16-byte header
     * whose byte 14 is the payload length, the payload), a u16 and a 64-byte signature.
     */
    public static byte[] firmwareImage(int version, int blocks, int payload) throws IOException {
        ByteWriter out = new ByteWriter(256);
        out.writeInt(0xCA5A0002);
        out.writeInt(0);
        out.writeShort(version);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(blocks);
        for (int i = 0; i < blocks; i++) {
            byte[] header = new byte[16];
            header[4] = (byte) i;
            header[14] = (byte) payload;
            out.write(header);
            for (int k = 0; k < payload; k++) {
                out.writeByte(i + k);
            }
        }
        out.writeShort(0);
        out.write(new byte[64]);
        byte[] image = out.toByteArray();
        int crc = UiUtils.checksum(0, image, 8, image.length - 8);
        for (int i = 0; i < 4; i++) {
            image[4 + i] = (byte) (crc >>> (24 - 8 * i));
        }
        return image;
    }

    /** Forgets the network, as after an unpair. */
    public void leaveNetwork() {
        networkId = 0;
        unitId = 0;
        visitorKey = null;
        managerKey = null;
    }

    /** A DER ECDSA signature as r and s of 32 bytes each. */
    static byte[] rawSignature(byte[] der) {
        int rLength = der[3];
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rLength));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, 6 + rLength, 6 + rLength + der[5 + rLength]));
        byte[] raw = new byte[64];
        copyUnsigned(r, raw, 0);
        copyUnsigned(s, raw, 32);
        return raw;
    }

    /** Notifies the app of a new value, later, as a lamp does. */
    public void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        handler.post(() -> {
            characteristic.setValue(value);
            relay.app.onCharacteristicChanged(gatt, characteristic);
        });
    }

    /** Passes the shadow's callbacks on to the app's, writes through onWrite first. */
    public class Relay extends BluetoothGattCallback {
        public final BluetoothGattCallback app;

        public Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        /**
         * Delivered later, as a phone's Bluetooth stack does: the shadow reports a disconnect inside
         * BluetoothGatt.disconnect(), where the app still holds its gatt.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                // Not at all once the app has closed the gatt (close unregisters the callback).
                if (newState != BluetoothProfile.STATE_DISCONNECTED || !shadowOf(gatt).isClosed()) {
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            configReads += characteristic == configChar ? 1 : 0;
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            configReads += characteristic == configChar ? 1 : 0;
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            int answer = onWrite(characteristic);
            if (characteristic == otaChar) {
                if (radio == null) {
                    radio = Executors.newSingleThreadExecutor(task -> {
                        Thread thread = new Thread(task, "lamp radio " + address);
                        thread.setDaemon(true);
                        return thread;
                    });
                }
                radio.execute(() -> app.onCharacteristicWrite(gatt, characteristic, status == BluetoothGatt.GATT_SUCCESS ? answer : status));
                return;
            }
            app.onCharacteristicWrite(gatt, characteristic, status == BluetoothGatt.GATT_SUCCESS ? answer : status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            app.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }
}
