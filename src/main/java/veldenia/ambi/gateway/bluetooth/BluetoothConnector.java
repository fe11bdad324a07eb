package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.model.Domain;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.BluetoothGateway;
import app.bluetooth.device.BooleanCallback;
import app.bluetooth.device.BtDevice;
import app.bluetooth.device.ClearCrashReportRunnable;
import app.bluetooth.device.ConnectionState;
import app.bluetooth.device.DeviceAction;
import app.bluetooth.device.PacketWriter;
import app.bluetooth.device.RetrieveConfigConnection;
import app.bluetooth.device.ScanMessageCallback;
import app.bluetooth.device.beacon.Beacon;
import app.bluetooth.device.extended.ExtendedDevice;
import app.bluetooth.device.g2.UpgradableDevice;
import app.bluetooth.device.gatt.GattDevice;
import app.bluetooth.device.gateway.GatewayDevice;
import app.bluetooth.device.h2.PairingDevice;
import app.control.FixtureInfo;
import app.control.Network2;
import app.control.Unit;
import app.control.UnitAddress;
import app.control.ValueRef;
import app.core.bluetooth.Device;
import app.core.bluetooth.device.secure.SecureBtDevice;
import app.util.ByteReader;
import app.util.Log2;

import lighting.core.device.NetworkController;
import lighting.core.device.bluetooth.legacy.LegacyDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth LE side of the app: scans for lamps, switches and gateways, keeps one BtDevice per
 * address, runs the devices' GATT work on its own handler thread and keeps each started network's
 * gateway link (NetworkController) connected. Casa creates it with the activity's lifecycle.
 *
 * <p>GATT layout (all services and characteristics share one 128-bit base, xxxx is the short id;
 * legacy firmware uses the same short ids on LEGACY_BASE, see toLegacyUuid):
 * <pre>
 * 0001 SERVICE_UUID       lamp service
 * 0002 STATE_UUID         read: device state (GattDevice); notify: a gateway's unit state stream
 * 0003 VERSION_UUID       write: version announce; legacy devices keep their state here
 * 0004 PAIRING_UUID       write: pair, unpair, challenge; notify: challenge answer
 * 0005 COMMAND_UUID       write: time, config, unpair command, identify, control, crash clear
 * 0006 STATUS_UUID        read: status
 * 0007 UNPAIR_UUID        write 03: leave the network; notify: first byte != 0 when done
 * 0008 configCharacteristicUuid  read: configuration (legacy: write 08 first)
 * 0009 otaCharacteristicUuid     firmware update, see FirmwareUpdateProcess
 * 000a DALI_UUID          write/notify: DALI frames of a DALI gateway, see Loader
 * 0101 CONNECTION_SERVICE_UUID   serial service of GattConnection devices, with
 * 0102 CONNECTION_WRITE_UUID, 0103 CONNECTION_NOTIFY_UUID, 0104 CONNECTION_READ_UUID,
 * 0105 SAVE_CHARACTERISTIC ("save"), 0106 TEXT_CHARACTERISTIC (text)
 * </pre>
 *
 * <p>Advertisement: an AD structure of type 0xFF (manufacturer specific) with COMPANY_ID (two
 * bytes, least significant first), then, most significant byte first:
 * <pre>
 * 0      kind: 0 lamp, 1 secure lamp, 2 extended lamp, 3 gateway, 4 beacon,
 *           5 lamp that can take the extended upgrade, 6 extended lamp waiting to be paired
 * 1      protocol version
 * 2..3   flags (0x10 extended grade, 0x20 firmware updates, 0x40 nRF52, 0x200 hidden,
 *           0x4000 long range, plus GattDevice.FLAG_CRASH_REPORT and FLAG_HARDWARE_CONFIG)
 * 4..9   network id (48 bits, 0 when unpaired)
 * 10     unit id
 * 11..12 fixture id
 * 13..14 firmware
 * 15     vendor id (theme)
 * 16     unit condition (AdvertisementFlag)
 * 17     scene id
 * 18..   unit state bytes (the unit's ValueRef)
 * </pre>
 * Legacy devices send no manufacturer data; they list the legacy service in their UUID list.
 */
public class BluetoothConnector implements LifecycleObserver {
    public static final String UUID_BASE = "-4c1e-9f3a-6b2d-8e5a7c10e4b2";
    public static final String LEGACY_BASE = "-1212-efde-1523-785feabcd123";

    public static final UUID SERVICE_UUID = uuid(0x0001);
    public static final UUID STATE_UUID = uuid(0x0002);
    public static final UUID VERSION_UUID = uuid(0x0003);
    public static final UUID PAIRING_UUID = uuid(0x0004);
    public static final UUID COMMAND_UUID = uuid(0x0005);
    public static final UUID STATUS_UUID = uuid(0x0006);
    public static final UUID UNPAIR_UUID = uuid(0x0007);
    public static final UUID configCharacteristicUuid = uuid(0x0008);
    public static final UUID otaCharacteristicUuid = uuid(0x0009);
    public static final UUID DALI_UUID = uuid(0x000a);
    /** Where legacy devices keep their state: the version characteristic on the legacy base. */
    public static final UUID STATE_UUID_LEGACY = toLegacyUuid(VERSION_UUID);

    public static final UUID CONNECTION_SERVICE_UUID = uuid(0x0101);
    public static final UUID CONNECTION_WRITE_UUID = uuid(0x0102);
    public static final UUID CONNECTION_NOTIFY_UUID = uuid(0x0103);
    public static final UUID CONNECTION_READ_UUID = uuid(0x0104);
    public static final UUID SAVE_CHARACTERISTIC = uuid(0x0105);
    public static final UUID TEXT_CHARACTERISTIC = uuid(0x0106);

    /** Company id of the manufacturer data (the Bluetooth SIG's id for tests and internal use). */
    public static final int COMPANY_ID = 0xFFFF;
    /** Bytes of the manufacturer payload before the unit state. */
    public static final int ADVERTISEMENT_HEADER = 18;

    public static final int KIND_LAMP = 0;
    public static final int KIND_SECURE = 1;
    public static final int KIND_EXTENDED = 2;
    public static final int KIND_GATEWAY = 3;
    public static final int KIND_BEACON = 4;
    public static final int KIND_UPGRADABLE = 5;
    public static final int KIND_PAIRING = 6;

    /** COMMAND opcode: blink for the given seconds (u16). */
    public static final int COMMAND_IDENTIFY = 0x0C;

    /** Devices connecting or connected at the same time. */
    public static final int MAX_CONNECTIONS = 4;
    /** Interval of the connector's poll (stale devices, gateway links, pending work). */
    public static final long POLL_INTERVAL = 1000L;

    public final Casa context;
    public final BluetoothAdapter bluetoothAdapter;
    public final Domain domain;

    /** The devices seen or restored, one per address. Guarded by itself. */
    public final List<BtDevice> devices = new ArrayList<>();
    /** The last manufacturer payload (or scan record) per address. Guarded by devices. */
    public final Map<UnitAddress, byte[]> advertisements = new HashMap<>();
    /** Devices with a GATT connection attempt or connection. Guarded by connectLock. */
    public final List<BtDevice> connectingDevices = new ArrayList<>();
    public final Object connectLock = new Object();
    public final Object scanLock = new Object();
    /** Devices whose hardware configuration is to be read; gateway links wait for them. */
    public final List<RetrieveConfigConnection> pendingConfigs = new ArrayList<>();
    /** Devices with a crash report to clear; gateway links wait for them. */
    public final List<BtDevice> pendingCrashes = new ArrayList<>();

    public final Scanner scanner = new Scanner();
    /** Runs the GATT work: message 1 is a scan result, message 2 a device whose queue to run. */
    public Handler handler;
    public HandlerThread thread;

    /** Set once the activity is destroyed. */
    public boolean closed;
    /** Bluetooth is switched off for the app: no scanning, no connections. */
    public boolean disabled;
    /** A page holds a device's connection; gateway links do not connect meanwhile. */
    public boolean busy;
    /** A page pairs devices itself, so collectDevices reports no found devices. */
    public boolean pairingRejected;
    /** Debug state of the cloud init dialog that UI shows: 2 simulates a forced update. */
    public int initState;
    /** 2 once a device with protocol above 11 was seen. */
    public int protocolGeneration = 1;

    /** RSSI readings of targetDevice, collected for beacon calibration. */
    public List<Integer> rssiSamples = new ArrayList<>();
    public Device targetDevice;

    public final Runnable poller = this::poll;

    public BluetoothConnector(Lifecycle lifecycle, Casa casa, BluetoothAdapter bluetoothAdapter, Domain domain) {
        this.context = casa;
        this.bluetoothAdapter = bluetoothAdapter;
        this.domain = domain;
        this.disabled = bluetoothAdapter == null;
        lifecycle.addObserver(this);
    }

    public static UUID uuid(int shortId) {
        return UUID.fromString(String.format(Locale.US, "a7c3%04x", shortId) + UUID_BASE);
    }

    /**
     * The legacy form of one of this connector's UUIDs: the same short id on LEGACY_BASE. Other
     * UUIDs are returned as they are.
     */
    public static UUID toLegacyUuid(UUID uuid) {
        String text = uuid.toString();
        if (text.startsWith("a7c3") && text.endsWith(UUID_BASE)) {
            return UUID.fromString("0000" + text.substring(4, 8) + LEGACY_BASE);
        }
        return uuid;
    }

    /**
     * Finds an AD structure (length, type, data) in a scan record.
     *
     * @return the index of the structure's first data byte, or -1
     */
    public static int findAdvertisingField(int type, byte[] record) {
        int i = 0;
        while (record != null && i < record.length) {
            int length = record[i] & 0xff;
            if (length == 0 || i + 1 + length > record.length) {
                return -1;
            }
            if ((record[i + 1] & 0xff) == type) {
                return i + 2;
            }
            i += length + 1;
        }
        return -1;
    }

    /** The data of the AD structure whose data starts at index. */
    public static byte[] advertisingField(byte[] record, int index) {
        int length = (record[index - 2] & 0xff) - 1;
        byte[] data = new byte[Math.max(0, Math.min(length, record.length - index))];
        System.arraycopy(record, index, data, 0, data.length);
        return data;
    }

    // ----- Lifecycle -----

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        thread = new HandlerThread("Bluetooth");
        thread.start();
        final ScanMessageCallback scanCallback = new ScanMessageCallback(this);
        handler = new Handler(thread.getLooper(), message -> {
            if (message.what == 2 && message.obj instanceof BtDevice) {
                ((BtDevice) message.obj).connect();
                return true;
            }
            return scanCallback.handleMessage(message);
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        startScan(false);
        handler.removeCallbacks(poller);
        handler.postDelayed(poller, POLL_INTERVAL);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        scanner.stop();
        handler.removeCallbacks(poller);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        closed = true;
        scanner.stop();
        for (BtDevice device : getDevices()) {
            device.disconnect();
        }
        if (thread != null) {
            thread.quitSafely();
        }
    }

    // ----- Adapter and scanning -----

    /** 0 without adapter or when off, 1 while switching, 2 when on. */
    public int getAdapterState() {
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter == null) {
            return 0;
        }
        switch (adapter.getState()) {
            case BluetoothAdapter.STATE_ON:
                return 2;
            case BluetoothAdapter.STATE_TURNING_ON:
            case BluetoothAdapter.STATE_TURNING_OFF:
                return 1;
            default:
                return 0;
        }
    }

    public boolean isEnabled() {
        return !disabled && getAdapterState() == 2;
    }

    /** For the scanner page: 0 Bluetooth off or unavailable, 1 on, 2 scanning. */
    public int getState() {
        if (!isEnabled()) {
            return 0;
        }
        return scanner.scanning && !scanner.isPaused() ? 2 : 1;
    }

    /**
     * Starts scanning; with restart a running scan is stopped and started again, so devices
     * report afresh.
     */
    public void startScan(boolean restart) {
        if (closed || !isEnabled()) {
            return;
        }
        if (restart) {
            scanner.stop();
        }
        scanner.start();
    }

    /**
     * Pauses scanning while a connection is being made (owner is the one asking) and resumes it.
     * The poll resumes a paused scan once no device is connecting.
     */
    public void setScanEnabled(boolean enabled, Object owner) {
        Log2.debug(this + " setScanEnabled " + enabled + " by " + owner);
        scanner.paused = !enabled;
    }

    // ----- Scan results -----

    /**
     * A record with manufacturer data: this connector's devices are created or updated from it.
     * Data of other companies are handled like plain advertisements.
     */
    public void processManufacturerData(BluetoothDevice bluetoothDevice, int rssi, byte[] record) {
        int index = findAdvertisingField(0xFF, record);
        byte[] data = advertisingField(record, index);
        if (data.length < 2 + ADVERTISEMENT_HEADER || ((data[0] & 0xff) | (data[1] & 0xff) << 8) != COMPANY_ID) {
            processAdvertisement(bluetoothDevice, rssi, record);
            return;
        }
        UnitAddress address = UnitAddress.parse(bluetoothDevice.getAddress());
        if (address == null) {
            return;
        }
        byte[] payload = new byte[data.length - 2];
        System.arraycopy(data, 2, payload, 0, payload.length);
        ByteReader reader = new ByteReader(payload);
        try {
            int kind = reader.readByte() & 0xff;
            int protocolVersion = reader.readByte() & 0xff;
            int flags = reader.readUnsignedShort();
            long networkId = (long) reader.readUnsignedShort() << 32 | reader.readInt() & 0xffffffffL;
            int unitId = reader.readByte() & 0xff;
            int fixtureId = reader.readUnsignedShort();
            int firmware = reader.readUnsignedShort();
            byte vendorId = reader.readByte();
            int advStatus = reader.readByte() & 0xff;
            int sceneId = reader.readByte() & 0xff;
            byte[] state = reader.readBytes();

            BtDevice device = findOrCreate(address, kind);
            boolean found = device.device == null;
            device.device = bluetoothDevice;
            device.lastSeenTime = System.currentTimeMillis();
            device.pushRssiSample(rssi);
            device.protocolVersion = protocolVersion;
            device.flags = flags;
            device.firmware = firmware;
            device.vendorId = vendorId;
            device.reserved = (byte) advStatus;
            if (device.name == null) {
                device.name = nameOf(bluetoothDevice);
            }
            FixtureInfo fixture = fixtureId != 0 ? domain.getFixtureInfo(fixtureId) : null;
            if (fixture != null) {
                device.setFixture(fixture);
            }
            synchronized (devices) {
                advertisements.put(address, payload);
            }
            assignNetwork(device, networkId, unitId);
            Unit unit = device.unit;
            if (unit != null) {
                // The unit runs the firmware it advertises (after an update, the new one).
                unit.setFirmware(firmware);
            }
            if (unit != null && state.length > 0 && device.link == null) {
                ValueRef value = new ValueRef(0, state);
                boolean on = false;
                for (byte b : state) {
                    on |= b != 0;
                }
                unit.applyStateFromAir(value, sceneId, true, on, 2, advStatus);
            }
            if (targetDevice == device) {
                rssiSamples.add(rssi);
            }
            if (protocolVersion > 11 && protocolGeneration == 1) {
                protocolGeneration = 2;
            }
            queueDeviceWork(device);
            domain.dispatch(found ? 32 : 33, device);
        } catch (IOException e) {
            Log2.error(this + " processManufacturerData " + e, e);
        }
    }

    /**
     * A record without this connector's manufacturer data: devices with legacy firmware list the
     * legacy service UUID and are kept as LegacyDevice; their details come with the connection.
     */
    public void processAdvertisement(BluetoothDevice bluetoothDevice, int rssi, byte[] record) {
        if (!listsService(record, toLegacyUuid(SERVICE_UUID))) {
            return;
        }
        UnitAddress address = UnitAddress.parse(bluetoothDevice.getAddress());
        if (address == null) {
            return;
        }
        BtDevice device;
        boolean found;
        synchronized (devices) {
            device = findDevice(address);
            if (device == null) {
                device = new LegacyDevice(address, this);
                devices.add(device);
            }
            found = device.device == null;
            advertisements.put(address, record);
        }
        device.device = bluetoothDevice;
        device.lastSeenTime = System.currentTimeMillis();
        device.pushRssiSample(rssi);
        if (device.name == null) {
            device.name = nameOf(bluetoothDevice);
        }
        domain.dispatch(found ? 32 : 33, device);
    }

    /** The device's name; null when unknown or not permitted to read. */
    public static String nameOf(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The record lists the 128-bit service UUID (AD types 6 and 7, least significant byte first). */
    public static boolean listsService(byte[] record, UUID service) {
        for (int type = 6; type <= 7; type++) {
            int index = findAdvertisingField(type, record);
            if (index < 0) {
                continue;
            }
            byte[] data = advertisingField(record, index);
            for (int i = 0; i + 16 <= data.length; i += 16) {
                long low = 0;
                long high = 0;
                for (int k = 7; k >= 0; k--) {
                    low = low << 8 | (data[i + k] & 0xff);
                    high = high << 8 | (data[i + 8 + k] & 0xff);
                }
                if (new UUID(high, low).equals(service)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The device at the address, made of the class for the advertised kind when new. */
    public BtDevice findOrCreate(UnitAddress address, int kind) {
        synchronized (devices) {
            BtDevice device = findDevice(address);
            if (device != null && kindOf(device) == kind) {
                return device;
            }
            BtDevice created;
            switch (kind) {
                case KIND_SECURE:
                    created = new SecureBtDevice(address, this);
                    break;
                case KIND_EXTENDED:
                    created = new ExtendedDevice(address, this);
                    break;
                case KIND_GATEWAY:
                    created = new GatewayDevice(address, this);
                    break;
                case KIND_BEACON:
                    created = new Beacon(address, this);
                    break;
                case KIND_UPGRADABLE:
                    created = new UpgradableDevice(address, this);
                    break;
                case KIND_PAIRING:
                    created = new PairingDevice(address, this);
                    break;
                default:
                    created = new GattDevice(address, this);
                    break;
            }
            if (device != null) {
                // The device changed its firmware kind: the old object is dropped.
                device.disconnect();
                devices.remove(device);
                created.name = device.name;
            }
            devices.add(created);
            return created;
        }
    }

    public static int kindOf(BtDevice device) {
        if (device instanceof PairingDevice) {
            return KIND_PAIRING;
        } else if (device instanceof ExtendedDevice) {
            return KIND_EXTENDED;
        } else if (device instanceof SecureBtDevice) {
            return KIND_SECURE;
        } else if (device instanceof GatewayDevice) {
            return KIND_GATEWAY;
        } else if (device instanceof Beacon) {
            return KIND_BEACON;
        } else if (device instanceof UpgradableDevice) {
            return KIND_UPGRADABLE;
        } else if (device instanceof GattDevice) {
            return KIND_LAMP;
        }
        return -1;
    }

    /**
     * Sets the device's network (found by its id as 12 hex digits) and unit id, and the unit
     * that id names in the network.
     */
    public void assignNetwork(BtDevice device, long networkId, int unitId) {
        device.networkId = networkId;
        Network2 network = networkId != 0 ? domain.findNetwork(String.format(Locale.US, "%012x", networkId)) : null;
        device.network = network;
        device.setUnitId(network != null ? unitId : 0);
        device.setUnit(network != null && unitId > 0 ? network.findUnitById(unitId) : null);
    }

    /** Queues the hardware configuration read or crash report clear that the flags ask for. */
    public void queueDeviceWork(BtDevice device) {
        if ((device.flags & GattDevice.FLAG_CRASH_REPORT) != 0) {
            synchronized (pendingCrashes) {
                if (!pendingCrashes.contains(device)) {
                    pendingCrashes.add(device);
                }
            }
        }
        if ((device.flags & GattDevice.FLAG_HARDWARE_CONFIG) != 0 && device.payload == null) {
            synchronized (pendingConfigs) {
                for (RetrieveConfigConnection connection : pendingConfigs) {
                    if (connection.device == device) {
                        return;
                    }
                }
                pendingConfigs.add(new RetrieveConfigConnection(device));
            }
        }
    }

    // ----- Devices -----

    /** A copy of the devices, an ArrayList. */
    public List<BtDevice> getDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    public BtDevice getDevice(UnitAddress address) {
        synchronized (devices) {
            return findDevice(address);
        }
    }

    /** Callers hold the devices lock. */
    public BtDevice findDevice(UnitAddress address) {
        if (address == null) {
            return null;
        }
        for (BtDevice device : devices) {
            if (address.equals(device.address)) {
                return device;
            }
        }
        return null;
    }

    /** Devices seen nearby that are not hidden. */
    public int getDeviceCount() {
        int count = 0;
        for (BtDevice device : getDevices()) {
            if (device.device != null && !device.isHidden()) {
                count++;
            }
        }
        return count;
    }

    public byte[] getAdvertisement(UnitAddress address) {
        synchronized (devices) {
            return address != null ? advertisements.get(address) : null;
        }
    }

    /**
     * Fills found with the nearby devices a user may add: seen, unpaired, not hidden, not
     * ignored and allowed to pair. Devices in notified that are no longer found are dropped from
     * it, so they are reported again when they come back.
     */
    public void collectDevices(List<Device> found, Collection<Device> notified) {
        ArrayList<Device> result = new ArrayList<>();
        if (!pairingRejected) {
            for (BtDevice device : getDevices()) {
                if (device.device != null && !device.isAssigned() && !device.isHidden() && device.isPairingAllowed()
                        && !domain.isIgnored(device)) {
                    result.add(device);
                }
            }
        }
        synchronized (found) {
            found.clear();
            found.addAll(result);
            Iterator<Device> it = notified.iterator();
            while (it.hasNext()) {
                if (!result.contains(it.next())) {
                    it.remove();
                }
            }
        }
    }

    /** Forgets every device, closing their connections. */
    public void reset() {
        List<BtDevice> old;
        synchronized (devices) {
            old = new ArrayList<>(devices);
            devices.clear();
            advertisements.clear();
        }
        for (BtDevice device : old) {
            device.disconnect();
        }
        synchronized (pendingConfigs) {
            pendingConfigs.clear();
        }
        synchronized (pendingCrashes) {
            pendingCrashes.clear();
        }
        for (Network2 network : domain.getNetworks()) {
            NetworkController controller = network.controller;
            if (controller != null) {
                controller.reset();
            }
        }
    }

    // ----- Connections -----

    /** Drops devices from connectingDevices whose connection is gone. Callers hold connectLock. */
    public void prepareConnection() {
        Iterator<BtDevice> it = connectingDevices.iterator();
        while (it.hasNext()) {
            BtDevice device = it.next();
            if (device.gatt == null || device.state == ConnectionState.ConnectionClosed) {
                it.remove();
            }
        }
    }

    public boolean isConnectionLimitReached() {
        return connectingDevices.size() >= MAX_CONNECTIONS;
    }

    /** Some gateway link is open. */
    public boolean isConnected() {
        for (BtDevice device : getDevices()) {
            if (device.link != null && device.state == ConnectionState.ConnectionOpened) {
                return true;
            }
        }
        for (Network2 network : domain.getNetworks()) {
            BluetoothGateway gateway = network.controller != null ? network.controller.gateway : null;
            if (gateway != null && gateway.device.state == ConnectionState.ConnectionOpened) {
                return true;
            }
        }
        return false;
    }

    /** Gateway links may connect: Bluetooth is on and no page holds a device. */
    public boolean shouldConnect() {
        return !closed && !busy && isEnabled();
    }

    public static boolean isConnected(Device device) {
        return device instanceof BtDevice && ((BtDevice) device).state == ConnectionState.ConnectionOpened;
    }

    /**
     * Closes a GATT connection. The owner leaves the connecting devices; scanning resumes once
     * none is left.
     */
    public static void closeGatt(BluetoothGatt gatt, BtDevice owner) {
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log2.error("closeGatt " + e, e);
            }
        }
        if (owner != null) {
            BluetoothConnector connector = owner.connector;
            synchronized (connector.connectLock) {
                connector.connectingDevices.remove(owner);
                if (connector.connectingDevices.isEmpty()) {
                    connector.setScanEnabled(true, owner);
                }
            }
        }
    }

    /**
     * Pairs the device to the network; the device makes a new unit in it. context is the group
     * cell meant for the new unit, or null; BtDevice.startPairing hands it to the network.
     */
    public static void pair(Device device, Network2 network, app.control.Cell context, boolean force, BooleanCallback callback) {
        if (!(device instanceof BtDevice)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        ((BtDevice) device).startPairing(null, context, network, force, callback);
    }

    public static void unpair(Device device, BooleanCallback callback) {
        if (!(device instanceof BtDevice)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        ((BtDevice) device).unpair(callback);
    }

    /** Closes the device's connection, then reports true. */
    public static void disconnect(Device device, BooleanCallback callback) {
        if (device instanceof BtDevice) {
            ((BtDevice) device).disconnect();
        }
        if (callback != null) {
            callback.onResult(device instanceof BtDevice);
        }
    }

    /**
     * Closes the device's connection once its pending actions are done, or after seconds at the
     * latest, then reports true.
     */
    public static void disconnect(final Device device, final int seconds, final BooleanCallback callback) {
        if (!(device instanceof BtDevice) || ((BtDevice) device).connector.handler == null) {
            disconnect(device, callback);
            return;
        }
        final BtDevice btDevice = (BtDevice) device;
        final long end = System.currentTimeMillis() + seconds * 1000L;
        btDevice.connector.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean idle;
                synchronized (btDevice.pendingActions) {
                    idle = btDevice.pendingActions.isEmpty();
                }
                if (idle || System.currentTimeMillis() >= end) {
                    disconnect(btDevice, callback);
                } else {
                    btDevice.connector.handler.postDelayed(this, 500);
                }
            }
        });
    }

    /**
     * Connects to the device itself rather than through the network's gateway; true once the
     * connection is open, false after 15 s.
     */
    public static void tryDirectConnect(Device device, BooleanCallback callback) {
        if (!(device instanceof BtDevice) || !device.hasDevice()) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        BtDevice btDevice = (BtDevice) device;
        DeviceAction action = new DeviceAction(btDevice);
        action.redirected = true;
        action.callback = callback;
        action.timeoutMillis = 15000L;
        btDevice.enqueueAction(action);
    }

    /**
     * Makes the device blink for the given seconds: COMMAND_IDENTIFY, seconds (u16), signed with
     * the visitor key when the device is paired to a known network (key type 3), else unsigned. The callback hears whether the device acknowledged the write.
     */
    public static void identify(Device device, final int seconds, BooleanCallback callback) {
        if (!(device instanceof BtDevice)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        final BtDevice btDevice = (BtDevice) device;
        DeviceAction action = new DeviceAction(btDevice) {
            @Override
            public void run(DeviceAction action) {
                action.characteristic = action.device.getCharacteristic(COMMAND_UUID);
                boolean sent = false;
                if (action.characteristic != null) {
                    PacketWriter writer = new PacketWriter(action.device, action.device.network != null ? 3 : 2, 4, true, 6);
                    try {
                        writer.writeByte(COMMAND_IDENTIFY);
                        writer.writeShort(seconds);
                        synchronized (action.device) {
                            sent = writer.send(action.characteristic, 2, action.device.nextPacketSeq());
                        }
                    } catch (IOException e) {
                        Log2.error("identify " + e, e);
                    }
                }
                if (!sent) {
                    action.fail();
                }
            }

            @Override
            public boolean onEvent(DeviceAction action, app.bluetooth.device.GattEvent event) {
                if (event.type != app.bluetooth.device.GattEventType.Event_didWriteValueForCharacteristic
                        || event.characteristic != action.characteristic) {
                    return false;
                }
                if (action.callback != null) {
                    action.callback.onResult(event.status == 0);
                }
                return true;
            }
        };
        action.callback = callback;
        action.timeoutMillis = 15000L;
        btDevice.enqueueAction(action);
    }

    // ----- Poll -----

    /**
     * Every POLL_INTERVAL: drops devices not seen for a minute, starts scanning once Bluetooth is
     * on, works off crash reports and configuration reads, keeps the started networks' gateway
     * links and resumes a paused scan.
     */
    public void poll() {
        if (closed) {
            return;
        }
        try {
            for (BtDevice device : getDevices()) {
                if (device.timeoutIfStale()) {
                    domain.dispatch(35, device);
                    if (!device.isAssigned()) {
                        synchronized (devices) {
                            devices.remove(device);
                            advertisements.remove(device.address);
                        }
                    }
                }
            }
            if (!scanner.scanning) {
                startScan(false);
            }
            if (shouldConnect()) {
                runPendingWork();
            }
            for (Network2 network : domain.getNetworks()) {
                NetworkController controller = network.controller;
                if (controller != null && controller.enabled) {
                    controller.poll(this);
                }
            }
            synchronized (connectLock) {
                prepareConnection();
                if (connectingDevices.isEmpty() && scanner.isPaused()) {
                    setScanEnabled(true, this);
                }
            }
        } catch (RuntimeException e) {
            Log2.error(this + " poll " + e, e);
        }
        if (handler != null) {
            handler.postDelayed(poller, POLL_INTERVAL);
        }
    }

    /** Starts the first crash report clear or configuration read that waits. */
    public void runPendingWork() {
        BtDevice crashed = null;
        synchronized (pendingCrashes) {
            if (!pendingCrashes.isEmpty() && pendingCrashes.get(0).pendingActions.isEmpty()) {
                crashed = pendingCrashes.get(0);
            }
        }
        if (crashed != null) {
            final BtDevice device = crashed;
            handler.post(new ClearCrashReportRunnable(device, success -> {
                synchronized (pendingCrashes) {
                    pendingCrashes.remove(device);
                }
                if (success) {
                    device.flags &= ~GattDevice.FLAG_CRASH_REPORT;
                }
            }));
            return;
        }
        RetrieveConfigConnection connection = null;
        synchronized (pendingConfigs) {
            if (!pendingConfigs.isEmpty() && pendingConfigs.get(0).device.pendingActions.isEmpty()) {
                connection = pendingConfigs.get(0);
            }
        }
        if (connection != null) {
            final RetrieveConfigConnection started = connection;
            connection.retrieve(success -> {
                synchronized (pendingConfigs) {
                    pendingConfigs.remove(started);
                }
            });
        }
    }

    @Override
    public String toString() {
        return "BluetoothConnector(devices=" + devices.size() + ", disabled=" + disabled + ") ";
    }

    /**
     * The LE scan. Results go to the connector's handler as message 1 (ScanMessageCallback):
     * obj is {BluetoothDevice, scan record}, arg2 the RSSI. While paused, results are dropped.
     */
    public class Scanner extends ScanCallback {
        public boolean scanning;
        public boolean paused;

        public boolean isPaused() {
            return paused;
        }

        public void start() {
            if (scanning || bluetoothAdapter == null) {
                return;
            }
            try {
                BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (leScanner == null) {
                    return;
                }
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                leScanner.startScan(null, settings, this);
                scanning = true;
            } catch (SecurityException | IllegalStateException e) {
                Log2.error("startScan " + e, e);
            }
        }

        public void stop() {
            if (!scanning || bluetoothAdapter == null) {
                return;
            }
            scanning = false;
            try {
                BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (leScanner != null) {
                    leScanner.stopScan(this);
                }
            } catch (SecurityException | IllegalStateException e) {
                Log2.error("stopScan " + e, e);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Handler handler = BluetoothConnector.this.handler;
            ScanRecord record = result.getScanRecord();
            if (handler == null || record == null) {
                return;
            }
            Message message = handler.obtainMessage(1, 0, result.getRssi(), new Object[]{result.getDevice(), record.getBytes()});
            handler.sendMessage(message);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log2.debug("scan failed " + errorCode);
            scanning = false;
        }
    }
}
