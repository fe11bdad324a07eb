package veldenia.ambi.gateway.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import app.bluetooth.device.gatt.GattDevice;
import app.util.ByteWriter;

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

    public LampStandIn(String address) {
        this.address = address;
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
        out.writeShort(0);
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
        BluetoothGattCharacteristic stateChar = new BluetoothGattCharacteristic(BluetoothConnector.STATE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        try {
            stateChar.setValue(stateValue());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        service.addCharacteristic(stateChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothConnector.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        addCharacteristics(shadow, service);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> shadow.notifyConnection(address));
    }

    /** Adds a kind's own characteristics to the lamp service of a new connection (none for a lamp). */
    public void addCharacteristics(ShadowBluetoothGatt shadow, BluetoothGattService service) {
    }

    /** What the app wrote to a characteristic. */
    public void onWrite(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (writeStatus == BluetoothGatt.GATT_SUCCESS && BluetoothConnector.COMMAND_UUID.equals(characteristic.getUuid()) && networkId == 0
                && value.length == 3 && value[0] == BluetoothConnector.COMMAND_IDENTIFY) {
            identifySeconds = (value[1] & 0xff) << 8 | value[2] & 0xff;
        }
    }

    /** Passes the shadow's callbacks on to the app's, writes through onWrite first. */
    public class Relay extends BluetoothGattCallback {
        public final BluetoothGattCallback app;

        public Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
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
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onWrite(characteristic);
            app.onCharacteristicWrite(gatt, characteristic, status == BluetoothGatt.GATT_SUCCESS ? writeStatus : status);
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
