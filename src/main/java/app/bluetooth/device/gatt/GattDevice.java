package app.bluetooth.device.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ConnectionState;
import app.control.UnitAddress;
import app.util.ByteReader;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;

/**
 * A lamp, switch or sensor of this app's firmware, reached over GATT. After the connection the
 * MTU is raised, the services are discovered and the state characteristic is read; the connection
 * counts as open once that state is parsed. State layout (most significant byte first):
 * <pre>
 * 0..7   session nonce (the packets' MACs and the cloud unpair hash cover it)
 * 8      protocol version
 * 9..10  flags (as advertised)
 * 11..16 network id (48 bits, 0 when unpaired)
 * 17     unit id
 * 18..19 firmware
 * 20..21 vendor firmware
 * 22     vendor id
 * 23..24 add-on firmware (0 without add-on)
 * 25..26 firmware version staged for activation (0 none)
 * 27..28 configuration revision
 * </pre>
 */
public class GattDevice extends BtDevice {
    /** Flag: the device holds a crash report; the connector clears it. */
    public static final int FLAG_CRASH_REPORT = 0x0001;
    /** Flag: the device offers its hardware configuration; the connector reads it once. */
    public static final int FLAG_HARDWARE_CONFIG = 0x0002;
    /** The MTU asked for after connecting. */
    public static final int REQUESTED_MTU = 158;
    public static final int STATE_LENGTH = 29;

    public int addonFirmware;
    public int pendingVersion;
    public int configRevision;

    public GattDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }

    @Override
    public int getAddonFirmware() {
        return addonFirmware;
    }

    @Override
    public int getPendingVersion() {
        return pendingVersion;
    }

    /** The link is up: the MTU is raised first, discovery follows in onMtuChanged. */
    @Override
    public synchronized void onGattClosed() {
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return;
        }
        connectStartTime = System.currentTimeMillis();
        if (!gatt.requestMtu(REQUESTED_MTU)) {
            Log2.debug(this + " mtu request failed");
            gatt.discoverServices();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.mtu = mtu;
        }
        synchronized (this) {
            if (this.gatt != null) {
                this.gatt.discoverServices();
            }
        }
    }

    /** The state read that onServicesDiscovered started opens the connection. */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (state == ConnectionState.ConnectionConnecting
                && matchUuid(characteristic.getUuid(), legacyUuids ? BluetoothConnector.VERSION_UUID : BluetoothConnector.STATE_UUID)) {
            byte[] value = identity(characteristic.getValue());
            if (status == BluetoothGatt.GATT_SUCCESS && parseResponse(new ByteReader(value), 0)) {
                onConnectionOpened(gatt);
            } else {
                Log2.debug(this + " state read failed " + status + " " + UiUtils.toHex(value));
                hasError = true;
                disconnect();
                scheduleQueue(1000);
            }
            return;
        }
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onConnectionOpened(BluetoothGatt gatt) {
        super.onConnectionOpened(gatt);
        connector.domain.dispatch(41, this);
        scheduleQueue(0);
    }

    /**
     * kind 0: the state characteristic (layout above); kind 1: an answer on the pairing
     * characteristic, which carries no header, so the reader stays at its first byte.
     */
    @Override
    public boolean parseResponse(ByteReader reader, int kind) {
        if (kind != 0) {
            return reader.available() > 0;
        }
        try {
            byte[] nonce = reader.readBytes(8);
            int protocolVersion = reader.readByte() & 0xff;
            int flags = reader.readUnsignedShort();
            long networkId = (long) reader.readUnsignedShort() << 32 | reader.readInt() & 0xffffffffL;
            int unitId = reader.readByte() & 0xff;
            int firmware = reader.readUnsignedShort();
            int vendorFirmware = reader.readUnsignedShort();
            byte vendorId = reader.readByte();
            this.sessionNonce = nonce;
            this.protocolVersion = protocolVersion;
            this.flags = flags;
            this.firmware = firmware;
            this.vendorFirmware = vendorFirmware;
            this.vendorId = vendorId;
            if (reader.available() >= 6) {
                this.addonFirmware = reader.readUnsignedShort();
                this.pendingVersion = reader.readUnsignedShort();
                this.configRevision = reader.readUnsignedShort();
            }
            connector.assignNetwork(this, networkId, unitId);
            connector.queueDeviceWork(this);
            return true;
        } catch (IOException e) {
            Log2.debug(this + " parseResponse " + e);
            return false;
        }
    }
}
