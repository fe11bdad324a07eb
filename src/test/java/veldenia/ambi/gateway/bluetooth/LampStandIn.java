package veldenia.ambi.gateway.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.IOException;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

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
 */
public class LampStandIn {
    public final String address;
    public String name = "Lamp";
    public int kind = BluetoothConnector.KIND_LAMP;
    public int protocolVersion = 11;
    public int flags = 0x20;
    public long networkId;
    public int unitId;
    public int fixtureId;
    public int firmware = 0x0105;
    public int vendorId;
    public int condition;
    public int sceneId;
    public byte[] state = {0};
    public int rssi = -50;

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
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
