/*
 * Manages one Bluetooth LE peripheral as a GATT client. It queues DeviceAction objects, connects
 * when work is waiting, and sends the platform's GATT callbacks back to those actions. Actions
 * enter through enqueueAction, which may hand them to the network's gateway device or hold back a
 * second exclusive action. scheduleQueue then runs connect, which either starts connectGatt or
 * runs the queued actions that are not yet running. Callbacks become GattEvent objects that
 * dispatchEvent offers to each pending action; an action that claims one is removed and the queue
 * runs again. pendingActions is guarded by its own monitor, while gatt and the connection steps
 * use this instance's monitor, which writeSignedData also waits on. Pairing and unpairing are
 * anonymous DeviceAction subclasses built here.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.model.Domain;

import app.core.bluetooth.Device;
import app.core.bluetooth.device.classic.ClassicConfig;
import app.core.bluetooth.device.secure.SecureBtDevice;
import app.core.bluetooth.device.secure.SecureConfig;

import app.control.AccessRole;
import app.control.ConflictState;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.Network2;
import app.core.control.NetworkKey;
import app.control.NetworkMode;
import app.control.Cell;
import app.control.Unit;
import app.control.UnitAddress;

import lighting.core.device.NetworkController;

import app.util.ByteReader;
import app.util.ByteWriter;
import app.util.ErrorLog;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BluetoothGattCallback so that the instance itself is passed to connectGatt and receives
 * every callback for its own connection.
 */
public class BtDevice extends BluetoothGattCallback implements Device {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Supplies the handler, connectLock, connectingDevices list, context and domain that
     * connection attempts and scheduling rely on.
     */
    public final BluetoothConnector connector;
    /**
     * The platform peripheral; canConnect needs it non-null, and setDevice and timeoutIfStale
     * clear it when the device is dropped.
     */
    public BluetoothDevice device;
    public int retryCount;
    /**
     * Identity used by equals, compareTo and the pairing challenge digest.
     */
    public UnitAddress address;
    /**
     * Gateway object bound to this device; while it is set, disconnect hands over to it and
     * maybeCloseGatt leaves the GATT connection open.
     */
    public BluetoothGateway link;
    public boolean pendingClose;
    /**
     * Cleared at the start of each connection attempt and on close; sendChallenge writes it into
     * the digest between the address and the fresh nonce.
     */
    public byte[] sessionNonce;
    /**
     * Current GATT connection, read and replaced under this instance's monitor in connect,
     * onConnectionStateChange, closeGatt and onGattClosed.
     */
    public BluetoothGatt gatt;

    public String name;
    public FixtureInfo fixture;
    public Network2 network;
    /**
     * Pre-incremented for each writeSignedData send and reset to zero when a connection opens, so
     * the first signed write on a link uses 1.
     */
    public int commandSeq;
    public boolean isLocked;
    /**
     * When true, every requested characteristic UUID is mapped through toLegacyUuid, and
     * VERSION_UUID is read in place of STATE_UUID after discovery.
     */
    public boolean legacyUuids;

    public int updateState;
    /**
     * Running average kept by pushRssiSample; zero means no sample yet, which isStrongSignal,
     * getSignalQuality and isSupported all treat specially.
     */
    public int rssi;
    /**
     * Set when connect begins an attempt; timeoutIfStale disconnects an attempt still Connecting
     * 15000 ms later.
     */
    public long connectStartTime;
    /**
     * timeoutIfStale drops the device once this is 60000 ms or more in the past.
     */
    public long lastSeenTime;

    /**
     * Bit set read by the accessors: 0x10 grade, 0x20 firmware flag, 0x40 CPU type, 0x200 hidden
     * and 0x4000 for hasFlag14; diagnostics report only the low 16 bits.
     */
    public int flags;
    /**
     * A value above zero means the device is assigned; pairing starts only while it is zero or
     * below.
     */
    public int unitId;
    public byte reserved;
    public int protocolVersion;
    public int vendorFirmware;
    public int firmware;
    public byte vendorId;
    public int threshold;
    /**
     * Zero or below makes getMtu fall back to its per-class default; onConnectionClosed sets it
     * back to 23.
     */
    public int mtu;

    public Unit unit;
    /**
     * Printed as 12 hex digits in diagnostics; the unpair timer counts a zero here, together with
     * unitId zero, as proof that the unpair took effect.
     */
    public long networkId;

    /**
     * Set by pairing finish(4) when the challenge key is unknown or the signature fails;
     * isPairingAllowed then reports false.
     */
    public boolean pairingRejected;
    /**
     * Set by GATT failures and cleared when a connection opens; a second status 133 on connect
     * while it is set starts a ReconnectTask.
     */
    public boolean hasError;

    public ConnectionState state;
    /**
     * The mesh service found in onServicesDiscovered; while it is null, getCharacteristic returns
     * null, so every action that needs a characteristic fails.
     */
    public BluetoothGattService service;
    public int errorCount;
    public long disconnectTime;

    /**
     * Actions waiting or in progress, guarded by synchronizing on the list itself; readers iterate
     * over copies so that callbacks may add or remove entries meanwhile.
     */
    public final LinkedList<DeviceAction> pendingActions;
    /**
     * Sequence number for pairing and unpairing packets, taken through nextPacketSeq and reset
     * when a connection opens.
     */
    public int packetSeq;

    public byte[] payload;

    public final Domain domain;

    /**
     * Ring of the last seven RSSI samples; sampleIndex counts every sample ever added and picks
     * the slot modulo 7.
     */
    public final int[] rssiSamples = new int[7];
    public int sampleIndex;

    /**
     * Milestone timestamps for one connection attempt: index 0 at connect, 1 after connectGatt, 2
     * at the state change, 3 at the state read, 4 at open, 5 at descriptor write and 6 in
     * sendVersion. logConnectionTimes logs the gaps between them and zeroes the array.
     */
    public final long[] timings = new long[9];

    /**
     * Starts Closed with empty queues and zeroed counters; the domain is taken from the connector
     * so that later updates go to the same domain.
     */
    public BtDevice(UnitAddress address, BluetoothConnector connector) {
        this.address = address;
        this.connector = connector;
        pendingActions = new LinkedList<>();
        state = ConnectionState.ConnectionClosed;
        domain = connector.domain;
        commandSeq = 0;
        packetSeq = 0;
        errorCount = 0;
        retryCount = 0;
    }

    @Override
    public int getFirmware(){
        return firmware;
    }

    @Override
    public boolean requiresLegacyAuth(){
        int protocolVersion = this.protocolVersion;
        if (protocolVersion >= 2) {
            if ((this.network != null ? network.protocolVersion : 0) >= 2) {
                return false;
            }
        }
        return (protocolVersion < 5);
    }

    @Override
    public int getUnitId() {
        return unitId;
    }

    @Override
    public UnitAddress getAddress2(){
        return address;
    }

    @Override
    public boolean isAssigned(){
        // Unit id zero or negative both count as unassigned.
        return unitId > 0;
    }

    /**
     * Only for non-secure devices with a gateway link. It refreshes the gateway configuration,
     * stamps timings[6], and, if the gateway's device has protocol 1 or above and a network,
     * writes the bytes 0, 1, 11 to the version characteristic. It works on the gateway's device,
     * not necessarily this one.
     */
    public void sendVersion() {
        if(isGatewayConnected() && !(this instanceof SecureBtDevice)) {
            BluetoothGateway gw = link;
            GatewayConfig configuration = gw.configuration;
            if (configuration != null) {
                configuration.refresh();
            }
            ErrorLog.appendAndLog(new StringBuilder().append(gw).append(" sendVersion ").append(gw.device.flags)
                    .append(" network=").append(gw.device.network != null ? gw.device.network.name : null).append(" m_protocolVersion="),
                    gw.device.protocolVersion);
            gw.device.timings[6] = System.currentTimeMillis();
            BtDevice device = gw.device;
            if(device.protocolVersion >= 1 && device.network != null) {
                BluetoothGattCharacteristic chr = device.getCharacteristic(BluetoothConnector.VERSION_UUID);
                if(chr != null){
                    PacketWriter writer = new PacketWriter(gw.device, 3, 10, false, 6);
                    // With flag set, a successful write confirmation makes writeSignedData's
                    // action call link.sendTime.
                    writer.flag = true;
                    try{
                        writer.writeByte(0);
                        writer.writeByte(1);
                        writer.writeByte(11);
                    }
                    catch(IOException e){
                        Log2.error(gw + " sendVersion " + e, e);
                        // A failed buffer write abandons the send before anything is queued.
                        return;
                    }
                    gw.device.writeSignedData(writer, chr);
                }
            }
        }
    }

    /**
     * Returns the given array as it is, with no copy.
     */
    public byte[] identity(byte[] key){
        return key;
    }

    @Override
    public boolean isAboveThreshold(){
        // Example: threshold 5 with fixture.latestThreshold 7 gives true; a threshold of 0 always
        // gives false.
        return (threshold > 0 && (fixture != null && fixture.latestThreshold > threshold));
    }

    @Override
    public boolean isSupported(){
        // Below protocol 5 a device always counts as supported. From 5 on it needs a known
        // fixture, firmware above zero, a newer latest firmware and a negative RSSI: firmware 10,
        // latest 12 and RSSI -70 give true, while RSSI 0 gives false.
        if(protocolVersion < 5){
            return true;
        }
        int fw = firmware;
        if(fixture == null || fw <= 0){
            return false;
        }
        int minv = fixture.getLatestFirmware();
        if(minv <= fw || rssi >= 0){
            return false;
        }
        return true;
    }

    @Override
    public boolean isUpdatable() {
        return vendorFirmware > 0 && fixture != null && fixture.latestVendorFirmware > vendorFirmware;
    }

    @Override
    public int getCompatibility(Network2 network){
        CpuType cpuType = getCpuType();
        if(cpuType == CpuType.CPU_nRF52){
            FirmwareGrade fwg = getFirmwareGrade();
            FirmwareGrade nwg = network.grade;
            if(fwg != nwg) return 2;
            if(nwg == FirmwareGrade.FirmwareGradeExtended && !hasFirmwareFlag() && !network.getSecurityOptions().allowUpdates)
                return 1;
            return 3;
        }
        if (network.grade != FirmwareGrade.FirmwareGradeRegular) {
            return 1;
        }
        if (network.mode != NetworkMode.NetworkMode2M && protocolVersion < 1) {
            return 2;
        }
        return 3;
    }

    @Override
    public boolean hasDevice() {
        return device != null;
    }

    public boolean isGatewayConnected() {
        return link != null;
    }

    @Override
    public boolean hasFlag14() {
        return (flags & 0x4000) != 0;
    }

    @Override
    public boolean hasFirmwareFlag() {
        return (flags & 0x20) != 0;
    }

    @Override
    public CpuType getCpuType() {
        // Bit 0x40 set means nRF52; clear means nRF51.
        return (flags & 0x40) != 0 ? CpuType.CPU_nRF52 : CpuType.CPU_nRF51;
    }

    @Override
    public int getProtocolVersion(){
        return protocolVersion;
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public Network2 getNetwork() {
        return network;
    }

    @Override
    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit){
        // Compares by reference, so setting the same unit again does not dispatch event 31, and
        // with no network the change is stored silently.
        if(unit != this.unit){
            this.unit = unit;
            Network2 network = this.network;
            if (network != null) {
                network.dispatch(31, this);
            }
        }
    }

    public void setUnitId(int unit){
        this.unitId = unit;
        // Only an assigned id (above zero) is pushed to the domain; setting zero or less is stored
        // without notice.
        if(isAssigned()){
            domain.updateDevice(this);
        }
    }

    @Override
    public boolean isHidden(){
        return (flags & 0x200) != 0;
    }

    @Override
    public boolean isStrongSignal(){
        int rssi = this.rssi;
        // The range is -65 inclusive up to 0 exclusive, so the unsampled value 0 never counts as
        // strong.
        return -65 <= rssi && rssi < 0;
    }

    /**
     * Null here; connect and enqueueAction treat a SecureBtDevice without a key as not ready for
     * authenticated actions or gateway readiness.
     */
    public byte[] getAuthKey(){
        return null;
    }

    public boolean requiresAuth(){
        return false;
    }

    @Override
    public boolean canAcceptCommands(){
        return true;
    }

    @Override
    public boolean isPairingAllowed() {
        return !pairingRejected;
    }

    @Override
    public boolean isCompatible(){
        return true;
    }

    @Override
    public boolean isAvailable(){
        return true;
    }

    /**
     * Adds a negative RSSI sample and sets the RSSI to the average of the stored samples.
     */
    public void pushRssiSample(int rssi) {
        // Non-negative readings are ignored. Example: samples -60 then -71 give sampleIndex 2 and
        // n 2, so the average is -131 / 2, which is -65 after integer division rounds toward zero.
        // From the eighth sample on, index % 7 overwrites the oldest slot and all seven slots are
        // averaged.
        if(rssi < 0) {
            int index = sampleIndex;
            sampleIndex = index + 1;
            rssiSamples[index % 7] = rssi;
            int n = Math.min(sampleIndex, 7);
            int r = 0;
            for (int i = 0; i < n; i++) {
                r += rssiSamples[i];
            }
            this.rssi = r / n;
        }
    }

    public int nextPacketSeq() {
        // Pre-increment, so the first value after a reset to zero is 1.
        packetSeq++;
        return packetSeq;
    }

    public boolean verifySignature(NetworkKey key, byte[] digest, byte[] signature){
        // Always false here, so a challenge checked by this class ends in finish(4).
        return false;
    }

    /**
     * Queues a hidden action that waits for the write confirmation of this characteristic, sends
     * the packet, then waits up to 3000 ms on this monitor. The method is synchronized, and wait
     * releases the monitor, so the callback thread can enter synchronized(action.device) and call
     * notifyAll. The action goes straight into pendingActions, not through enqueueAction, so it
     * gets no redirect, no timeout timer and no queue run.
     */
    public synchronized void writeSignedData(final PacketWriter writer, final BluetoothGattCharacteristic characteristic){
        final DeviceAction action = new DeviceAction(this) {
            @Override
            public boolean onEvent(final DeviceAction action, GattEvent event) {
                boolean statusMatch = (event.type == GattEventType.Event_didWriteValueForCharacteristic);
                if (!statusMatch) return false;
                // Reference equality: only the exact characteristic object passed in completes
                // this action.
                if (action.characteristic != event.characteristic) return false;
                {
                    // A non-zero status is only logged; the waiter is still released and the
                    // action still completes, but the gateway time is sent only after a successful
                    // write.
                    if (event.status != 0) {
                        ErrorLog.appendAndLog(ErrorLog.newBuilder("writeSignedData status ERR:"), event.status);
                    }
                    synchronized (action.device){
                        action.device.notifyAll();
                        if (writer.flag && event.status == 0 && BtDevice.this.isGatewayConnected()) {
                            Log2.debug("Send time to gateway");
                            BtDevice.this.link.sendTime();
                        }
                        return true;
                    }
                }
            }
        };
        // Marked running at once so that connect never calls run on this action, which has no run
        // logic of its own.
        action.running = true;
        action.characteristic = characteristic;
        {
            synchronized(pendingActions) {
                pendingActions.add(action);
            }
        }
        // The second argument is 2 for secure devices and 1 otherwise; commandSeq is
        // pre-incremented, so every attempt uses a new number.
        boolean success = writer.send(characteristic, this instanceof SecureBtDevice ? 2 : 1, ++commandSeq);
        if(!success){
            Log2.debug("writeSignedData failed");
            // On a failed send the action is removed without a queue run, and the method returns
            // without waiting.
            removeAction(action, false);
            return;
        }
        // The wait ends on notify or after 3 s, and the caller is not told which; an
        // InterruptedException is caught below and only logged.
        long timeoutDuration = 3000L;
        {
            try {
                BtDevice waitDevice = action.device;
                if(waitDevice == this)
                    waitDevice.wait(timeoutDuration);
            } catch (final Throwable error) {
                Log2.error("sendState " + error, error);
            }
        }
    }

    @Override
    public BluetoothDevice getBluetoothDevice(){
        return device;
    }

    @Override
    public float getSignalQuality(){
        // Example: RSSI -70 gives (−70 + 100) / 60 = 0.5; above -40 gives 1, below -100 gives 0,
        // and an unsampled 0 gives 0.
        if(rssi == 0) return 0;
        return rssi > -40 ? 1 : (rssi < -100 ? 0 : (rssi + 100) / 60.0f);
    }

    public int getMtu() {
        int mtu = this.mtu;
        if (mtu <= 0) {
            // 23 is the default ATT MTU of Bluetooth LE; secure devices assume 158 until a
            // negotiated value is stored.
            mtu = this instanceof SecureBtDevice ? 158 : 23;
        }
        return mtu;
    }

    public void onPayload(ByteWriter writer, int cmd) {
    }

    /**
     * Retrieves the Bluetooth GATT characteristic associated with a given UUID.
     *
     * <p>If the service is not available, this method returns null. It checks
     * for legacy UUID mappings and matches the specified UUID with characteristics
     * in the service. If a valid characteristic is found, it is returned;
     * otherwise, null is returned.</p>
     *
     * @param uuid The UUID of the characteristic to retrieve.
     * @return The BluetoothGattCharacteristic if found, or null if not found.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if(service == null) return null;
        // Only the requested UUID is translated; the service's characteristics are compared by
        // their own UUIDs.
        if(legacyUuids) uuid = BluetoothConnector.toLegacyUuid(uuid);
        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        if(list != null){
            for (BluetoothGattCharacteristic chr : list) {
                if (chr != null && Objects.equals(chr.getUuid(), uuid)) return chr;
            }
        }
        return null;
    }

    @Override
    public int getVendorFirmware() {
        return vendorFirmware;
    }

    @Override
    public FixtureInfo getFixture() {
        return fixture;
    }

    public void setFixture(FixtureInfo fixture){
        // The first fixture is taken silently; replacing it with a different non-null fixture
        // dispatches event 34, and replacing it with null does not.
        if (this.fixture == null) {
            this.fixture = fixture;
        } else {
            if(this.fixture != fixture) {
                this.fixture = fixture;
                if (fixture != null) {
                    this.domain.dispatch(34, fixture);
                }
            }
        }
    }

    public void setDevice(BluetoothDevice newDevice){
        // Drops the held peripheral and disconnects; with no peripheral held nothing happens.
        // Afterwards canConnect is false until a peripheral is set again.
        if(device != null) {
            device = null;
            disconnect();
        }
    }

    @Override
    public FirmwareGrade getFirmwareGrade(){
        return (flags & 0x10) != 0 ? FirmwareGrade.FirmwareGradeExtended : FirmwareGrade.FirmwareGradeRegular;
    }

    /**
     * Finds the first exclusive action from the list of pending actions.
     *
     * <p>This method searches through the list of pending actions and returns
     * the first action marked as exclusive. If no exclusive actions are found,
     * it returns null.</p>
     *
     * @return The first DeviceAction that is marked as exclusive, or null if none are found.
     */
    public final DeviceAction findExclusiveAction() {
        {
            // Create a copy of pending actions to avoid concurrent modification.
            LinkedList<DeviceAction> pendingActionsCopy;
            synchronized (pendingActions) {
                pendingActionsCopy = new LinkedList<>(pendingActions);
            }
            for (DeviceAction action : pendingActionsCopy) {
                if (action.exclusive) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * Network and unit appear only as the word "assigned", not their contents. A JSONException is
     * logged and the object filled so far is returned. Example: networkId 0x1a2b is written as
     * "000000001a2b".
     */
    public JSONObject buildDiagnostics() {
        JSONObject object = new JSONObject();
        try {
            UnitAddress address = this.address;
            if (address != null) {
                object.put("address", address.format());
            }
            if (device != null) {
                object.put("peripheral", device + " " + device.getName());
            }
            String name = this.name;
            if (name != null) {
                object.put("name", name);
            }
            object.put("firmware", firmware);
            object.put("vendorFirmware", vendorFirmware);
            object.put("networkUUID", String.format("%012x", Long.valueOf(networkId)));
            if (network != null) {
                object.put("network", "assigned");
            }
            if (unit != null) {
                object.put("unit", "assigned");
            }
            FixtureInfo fixture = this.fixture;
            if (fixture != null) {
                object.put("fixtureStatus", fixture.status.ordinal());
                object.put("type", this.fixture.type);
            }
            object.put("unitID", unitId);
            object.put("vendorID", vendorId);
            object.put("flags", flags & 0xffff);
            object.put("protocolVersion", protocolVersion);
            object.put("state", state.ordinal());
            object.put("rssi", rssi);
            object.put("updateState", updateState);
        } catch (JSONException e) {
            Log2.error(this + " buildDiagnostics " + e, e);
        }
        return object;
    }

    /**
     * Posts message 2 carrying this device to the connector's handler after delay ms; without a
     * handler, connect runs at once on the caller's thread and the delay is ignored.
     */
    public void scheduleQueue(int delay) {
        Handler handler = connector.handler;
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(2, this), delay);
        } else {
            connect();
        }
    }

    /**
     * Connects to the peripheral when actions are pending and the device is not connected,
     * otherwise runs the pending actions that are ready to run.
     */
    public void connect() {
        // The unlocked test only decides which branch to take; the values used for the attempt are
        // read again under the lock below.
        if (state != ConnectionState.ConnectionOpened && !pendingActions.isEmpty()) {
            final BluetoothDevice peripheral;
            {
                synchronized (this) {
                    // Rechecked under the lock, because another thread may have opened the
                    // connection after the unlocked test.
                    if (state == ConnectionState.ConnectionOpened && (isGatewayConnected())) {
                        Log2.debug("already connected to " + this);
                        if (link != null && ((!(this instanceof SecureBtDevice) || getAuthKey() != null))) {
                            link.onDeviceReady();
                        }
                        return;
                    }
                    // A device already Connecting or Opened, or one without a peripheral, stops
                    // here, so overlapping calls start only one attempt.
                    if (!canConnect()) {
                        Log2.debug("not connectable target " + this);
                        return;
                    }
                    // Resets the nonce and the timing baseline for this attempt, and moves the
                    // gateway to phase 4 before the GATT call.
                    sessionNonce = null;
                    connectStartTime = System.currentTimeMillis();
                    timings[0] = connectStartTime;
                    state = ConnectionState.ConnectionConnecting;
                    if (link != null) {
                        link.connectPhase = 4;
                    }
                    peripheral = device;
                }
            }
            Log2.debug("connecting to " + this);
            // connectLock serializes the checks and changes on connectingDevices across all
            // devices of this connector.
            synchronized (connector.connectLock) {
                Log2.debug("connectDevice " + this + " bt=" + peripheral + " count=" + connector.connectingDevices.size());
                if (peripheral != null) {
                    connector.prepareConnection();
                    boolean alreadyConnecting = false;
                    for (BtDevice other : connector.connectingDevices) {
                        if (other == this) {
                            alreadyConnecting = true;
                            break;
                        }
                    }
                    boolean retry = false;
                    // Finding itself in the connecting list means a stale attempt exists; it is
                    // torn down and the attempt is scheduled again.
                    if (alreadyConnecting) {
                        Log2.debug("connectDevice: should not happen, already connecting");
                        disconnect();
                        retry = true;
                    }
                    // At the connector's limit, the most recently added connecting device is
                    // disconnected to free a slot, and this attempt is retried.
                    if (!retry && !connector.connectingDevices.isEmpty() && connector.isConnectionLimitReached()) {
                        Log2.debug("too many connections " + connector.connectingDevices.size());
                        List<BtDevice> devices = connector.connectingDevices;
                        devices.get(devices.size() - 1).disconnect();
                        retry = true;
                    }
                    if (!retry && gatt != null) {
                        Log2.debug("should not happen, old gatt exists!");
                        disconnect();
                        retry = true;
                    }
                    // Returning to Closed lets canConnect pass on the retry, which runs 1 ms
                    // later, after the disconnect above.
                    if (retry) {
                        state = ConnectionState.ConnectionClosed;
                        scheduleQueue(1);
                    } else {
                        // Scanning is stopped before connectGatt; autoConnect is false and this
                        // instance receives the callbacks.
                        connector.setScanEnabled(false, connector);
                        BluetoothGatt newGatt = peripheral.connectGatt(connector.context, false, this);
                        // If connectGatt returns null, the state stays Connecting and the device
                        // is not tracked; timeoutIfStale then disconnects it after 15 s.
                        if (newGatt != null) {
                            gatt = newGatt;
                            connector.connectingDevices.add(this);
                            pendingClose = false;
                        }
                        Log2.debug("connected to device " + peripheral + " type=" + peripheral.getType() + " got " + newGatt);
                        timings[1] = System.currentTimeMillis();
                    }
                } else {
                    Log2.debug("connectDevice null");
                }
            }
        }else {
            // Create a copy of pending actions to avoid concurrent modification.
            LinkedList<DeviceAction> pendingActionsCopy;
            // Reached when the connection is open or the queue is empty. Each queued action that
            // is not yet running is run once, because it is flagged before run is called.
            synchronized (pendingActions) {
                pendingActionsCopy = new LinkedList<>(pendingActions);
            }
            for (DeviceAction action : pendingActionsCopy) {
                // A SecureBtDevice runs an action only if it is the device's own pending action,
                // or if an auth key exists and the action needs auth or the device requires it;
                // the noAuth flag set by unpair therefore holds that action back until
                // requiresAuth is true.
                if (!action.running && (!(this instanceof SecureBtDevice) || action == action.device.getPendingAction()
                        || (action.device.getAuthKey() != null && (!action.noAuth || action.device.requiresAuth())))) {
                    action.running = true;
                    action.run(action);
                }
            }
            // With the link present, the gateway is told the device is ready after every queue
            // pass; secure devices also need an auth key first.
            if(isGatewayConnected() && link != null && (!(this instanceof SecureBtDevice) || getAuthKey() != null)){
                link.onDeviceReady();
            }
        }
    }

    /**
     * Marking the action both running and done stops connect and dispatchEvent from touching it
     * again, even while it is still in a snapshot copy.
     */
    public void removeAction(DeviceAction action, boolean sched) {
        action.running = true;
        action.done = true;
        action.cancelTimer();
        {
            synchronized(pendingActions) {
                pendingActions.remove(action);
            }
            // When an exclusive action ends, the next parked exclusive action is taken out and
            // enqueued again. Its running flag, set when it was parked, lets it pass
            // enqueueAction's parking test even though further exclusive actions may still be
            // parked.
            if (action.exclusive) {
                final DeviceAction next = findExclusiveAction();
                if (next != null) {
                    {
                        synchronized(pendingActions) {
                            pendingActions.remove(next);
                        }
                    }
                    enqueueAction(next);
                }
            }
        }
        // Callers inside dispatchEvent pass false and run the queue once after all removals.
        if (sched) {
            scheduleQueue(0);
        }
    }

    /**
     * Pairs this device to the network of the given unit.
     *
     * @param unit The unit to pair with the network.
     * @param callback The callback to be invoked when pairing is complete.
     */
    public void pairToNetwork(Unit unit, boolean force, BooleanCallback callback) {
        // The unit's controller is the target network, and no cell context is passed.
        startPairing(unit, null, unit.controller, force, callback);
    }

    /**
     * Pairing starts only with a target network that has a manager key and a network id, a device
     * that is still unassigned, and either a secure device or a visitor key; otherwise the
     * callback gets false at once. Secure devices with force go through a signed challenge before
     * the pairing packet.
     */
    public final void startPairing(final Unit pairUnit, final Cell context, final Network2 targetNetwork,
                                   final boolean force, final BooleanCallback resultCallback) {
        if (targetNetwork != null) {
            boolean secure = this instanceof SecureBtDevice;
            if ((secure || targetNetwork.visitorKey != null) && targetNetwork.managerKey != null
                    && targetNetwork.networkId != null && this.unitId <= 0) {
                DeviceAction action = new DeviceAction(this) {
                    // The unit being paired; it is created on the first sendPairing and set to
                    // null after finishPairing so that the network hears the result only once.
                    public Unit pairedUnit;
                    // For secure devices, tells onEvent whether the next write confirmation
                    // belongs to the pairing packet rather than to the challenge.
                    public boolean challengeDone;
                    // Digest of address, session nonce and fresh nonce, kept for checking the
                    // device's signature in checkChallenge.
                    public byte[] digest;

                    // Looks up the pairing characteristic, asks the gateway to refresh a
                    // pre-chosen unit whose fixture type is not usable, and then either enables
                    // notifications (secure with force) or sends the pairing packet directly. Any
                    // failure removes the action, runs the queue and reports result 2.
                    @Override
                    public void run(DeviceAction action) {
                        boolean started;
                        if ((action.characteristic = action.device.getCharacteristic(BluetoothConnector.PAIRING_UUID)) != null) {
                            if (pairUnit != null && !pairUnit.fixtureType.isUsable()) {
                                BluetoothGateway gateway = targetNetwork.controller.gateway;
                                if (gateway != null) {
                                    gateway.refreshUnit(pairUnit);
                                }
                            }
                            if (action.device instanceof SecureBtDevice && force) {
                                started = enableNotifications();
                            } else {
                                challengeDone = true;
                                started = sendPairing(action);
                            }
                        } else {
                            started = false;
                        }
                        if (!started) {
                            Log2.debug("BtDevice.pairToNetwork failed");
                            action.device.removeAction(action, true);
                            finish(2);
                        }
                    }

                    // Synchronized on the action. Secure order: the notification-state event for
                    // action.descriptor sends the challenge, the first write confirmation is the
                    // challenge, a value change carries the signed response, and the next write
                    // confirmation ends pairing. Returning true removes the action, so on a failed
                    // send it returns true and on a successful send false, which keeps waiting.
                    @Override
                    public synchronized boolean onEvent(DeviceAction action, GattEvent event) {
                        if (action.device instanceof SecureBtDevice) {
                            BluetoothGattDescriptor descriptor = action.descriptor;
                            if (descriptor != null && descriptor == event.descriptor
                                    && event.type == GattEventType.Event_didUpdateNotificationStateForCharacteristic) {
                                boolean sent = sendChallenge(action);
                                if (!sent) {
                                    finish(2);
                                }
                                return !sent;
                            }
                        }
                        boolean ok = false;
                        if (event.characteristic != action.characteristic) {
                            return false;
                        }
                        if (!(action.device instanceof SecureBtDevice)
                                || event.type != GattEventType.Event_didChangedValueForCharacteristic || !challengeDone) {
                            // A write confirmation ends pairing when it is not the secure
                            // challenge; success needs status 0, a paired unit, and a device unit
                            // id that is 0 or equals that unit's deviceId.
                            if (!action.done && event.type == GattEventType.Event_didWriteValueForCharacteristic) {
                                // The first write on a secure device is the challenge.
                                if (action.device instanceof SecureBtDevice && !challengeDone) {
                                    challengeDone = true;
                                    return false;
                                }
                                action.done = true;
                                Log2.debug("pairing done " + event.status + " callback=" + action.callback);
                                if (event.status == 0) {
                                    Unit pairedUnit = this.pairedUnit;
                                    if (pairedUnit != null) {
                                        int id = BtDevice.this.unitId;
                                        if (id == 0 || id == pairedUnit.deviceId) {
                                            ok = true;
                                        }
                                    }
                                }
                                finish(ok ? 1 : 2);
                                return true;
                            }
                            return false;
                        }
                        // A notified value is parsed as a response; an absent value or a failed
                        // check ends pairing with result 2.
                        byte[] value = action.characteristic.getValue();
                        if (value != null) {
                            ByteReader reader = new ByteReader(value);
                            if (action.device.parseResponse(reader, 1)) {
                                ok = checkChallenge(action, reader);
                            }
                        }
                        if (!ok) {
                            finish(2);
                        }
                        return !ok;
                    }

                    // Completes pairing without a write confirmation once the device is still
                    // present, belongs to the target network and reports the paired unit's id as
                    // its own.
                    @Override
                    public void onTimer() {
                        if (BtDevice.this.device != null && !done) {
                            BtDevice outer = BtDevice.this;
                            if (outer.network == targetNetwork) {
                                Unit pairedUnit = this.pairedUnit;
                                if (pairedUnit != null && outer.unitId == pairedUnit.deviceId) {
                                    Log2.debug(this + "pairing completed from timer");
                                    device.removeAction(this, true);
                                    finish(1);
                                }
                            }
                        }
                    }

                    // Expects byte 11, a 4-byte key id and a 64-byte signature. An unknown or
                    // invalid key, or a failed signature check, gives result 4, which marks
                    // pairing as rejected. A short response throws IOException and returns false,
                    // so onEvent ends with result 2.
                    public final boolean checkChallenge(DeviceAction action, ByteReader reader) {
                        try {
                            Log2.debug("checkChallenge: " + UiUtils.toHex(reader.getBytes()));
                            if (reader.readByte() != 11) {
                                Log2.debug("not challenge");
                                finish(2);
                                return false;
                            }
                            int keyId = reader.readInt();
                            NetworkKey key = BtDevice.this.domain.getNetworkKey(keyId);
                            if (key != null && key.valid) {
                                Log2.debug("checkChallenge: keyId=" + keyId + " key=" + UiUtils.toHex(key.publicKey));
                                byte[] signature = reader.readBytes(64);
                                Log2.debug("signature " + UiUtils.toHex(signature));
                                boolean verified = action.device.verifySignature(key, digest, signature);
                                Log2.debug("verify key=" + keyId + ", ok=" + verified);
                                if (verified) {
                                    return sendPairing(action);
                                }
                                finish(4);
                                return false;
                            }
                            Log2.debug("no key " + keyId + " pk=" + key);
                            finish(4);
                            return false;
                        } catch (IOException e) {
                            Log2.error("checkChallengeResponse " + e, e);
                            return false;
                        }
                    }

                    // Result 1 is the only success; 4 also sets pairingRejected. The domain is
                    // updated only on success, and the GATT connection is closed unless a gateway
                    // link holds it.
                    public final void finish(int result) {
                        cancelTimer();
                        boolean success = result == 1;
                        if (result == 4) {
                            device.pairingRejected = true;
                        }
                        Unit pairedUnit = this.pairedUnit;
                        // finishPairing fires at most once, because pairedUnit is cleared after
                        // it. The callback is also cleared, so a later finish reports nothing.
                        if (pairedUnit != null) {
                            targetNetwork.finishPairing(pairedUnit, context, BtDevice.this, success);
                            this.pairedUnit = null;
                        }
                        if (success) {
                            targetNetwork.domain.updateDevice(BtDevice.this);
                            BooleanCallback callback = this.callback;
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        } else {
                            BooleanCallback callback = this.callback;
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                        this.callback = null;
                        device.maybeCloseGatt();
                    }

                    // Builds a 32-byte random nonce, digests address, session nonce and nonce in
                    // that order, and sends byte 11 followed by the nonce. Any failure while
                    // hashing returns false without sending.
                    public final boolean sendChallenge(DeviceAction action) {
                        byte[] nonce = UiUtils.randomBytes(32);
                        BtDevice target = action.device;
                        try {
                            ByteWriter writer = new ByteWriter(60);
                            writer.write(target.getAddress2().bytes);
                            writer.write(target.sessionNonce);
                            writer.write(nonce);
                            digest = writer.digest();
                            Log2.debug("digest " + UiUtils.toHex(digest));
                        } catch (Exception e) {
                            ErrorLog.logError("sendChallenge ", e, e);
                            return false;
                        }
                        PacketWriter packet = new PacketWriter(action.device, 2, 33, true, 6);
                        try {
                            packet.writeByte(11);
                            packet.write(nonce);
                        } catch (IOException e) {
                            return false;
                        }
                        // Sending under the device monitor keeps the packet sequence number and
                        // the write together against other senders on the same device.
                        synchronized (action.device) {
                            return packet.send(action.characteristic, 2, action.device.nextPacketSeq());
                        }
                    }

                    // Sends only while the device's unit id is exactly 0. The unit is created at
                    // most once per action, so a retry reuses the same deviceId. The id is checked
                    // again under the lock, because the device can report an assignment in
                    // between.
                    public final boolean sendPairing(DeviceAction action) {
                        BtDevice outer = BtDevice.this;
                        boolean sent = false;
                        if (outer.unitId == 0 && action.characteristic != null) {
                            if (pairedUnit == null) {
                                pairedUnit = pairUnit == null ? targetNetwork.createUnit(outer, null) : pairUnit;
                            }
                            if (pairedUnit != null) {
                                PacketWriter packet = new PacketWriter(action.device, 2, 43, true, 6);
                                // The network uuid is sent as raw bytes decoded from its hex form.
                                byte[] id = UiUtils.fromHex(targetNetwork.uuid);
                                try {
                                    packet.writeByte(1);
                                    // The two devices expect different field orders. On secure
                                    // devices the mode byte also carries 128 when updates are
                                    // allowed, so mode ordinal 1 with updates allowed is sent as
                                    // 129.
                                    if (BtDevice.this instanceof SecureBtDevice) {
                                        packet.write(targetNetwork.managerKey);
                                        packet.write(id);
                                        packet.writeShort(targetNetwork.revision);
                                        packet.writeByte(targetNetwork.mode.ordinal() | (targetNetwork.getSecurityOptions().allowUpdates ? 128 : 0));
                                        packet.writeByte(pairedUnit.deviceId);
                                        packet.write(targetNetwork.visitorKey);
                                    } else {
                                        packet.writeByte(pairedUnit.deviceId);
                                        packet.write(id);
                                        packet.write(targetNetwork.visitorKey);
                                        packet.write(targetNetwork.managerKey);
                                        packet.writeShort(targetNetwork.revision);
                                        packet.writeByte(targetNetwork.mode.ordinal());
                                    }
                                } catch (IOException e) {
                                    return false;
                                }
                                synchronized (action.device) {
                                    if (BtDevice.this.unitId == 0) {
                                        sent = packet.send(action.characteristic, 2, action.device.nextPacketSeq());
                                    }
                                }
                            }
                        }
                        if (sent) {
                            waitForCompletion();
                        }
                        return sent;
                    }

                    // A timeout reports result 3, which counts as failure without setting
                    // pairingRejected.
                    @Override
                    public void onTimeout(DeviceAction action) {
                        Log2.debug("pairing timeout");
                        finish(3);
                    }
                };
                // 15 s timeout; only secure pairings are exclusive, so a second secure pairing on
                // the same device waits until the first is removed.
                action.callback = resultCallback;
                action.timeoutMillis = 15000L;
                action.exclusive = secure;
                enqueueAction(action);
                Log2.debug(this + " dispatch pair action " + action);
                return;
            }
        }
        Log2.debug("pairToNetwork called with unassigned network");
        if (resultCallback != null) {
            resultCallback.onResult(false);
        }
    }

    /**
     * With a gateway link the connection stays open for the gateway; otherwise it is closed.
     */
    public void maybeCloseGatt() {
        if(isGatewayConnected()) return;
        closeGatt();
    }

    /**
     * Unassigns this Bluetooth device from its network.
     *
     * <p>This method enqueues an action to unpair the device and clear its associated unit.
     * It also manages callbacks for the operation result and can lead to the closure of the
     * Bluetooth connection based on the device's current state.</p>
     */
    public void unpair(final BooleanCallback callback){
        // The unpair action sends the unpair packet on the pairing characteristic and succeeds on
        // its write confirmation, or on a timer tick that finds the device no longer in a network.
        final DeviceAction action = new DeviceAction(this) {
            @Override
            public void run(DeviceAction action) {
                // A secure device needs the admin role; without it the action is removed, the
                // callback gets false and the connection may close.
                if ((BtDevice.this instanceof SecureBtDevice) && !action.device.getRole().includes(AccessRole.RoleAdmin)) {
                    Log2.debug(action.device + " unpair failed " + action.device.getRole());
                    action.device.removeAction(action, true);
                    if (action.callback != null) {
                        action.callback.onResult(false);
                    }
                    action.device.maybeCloseGatt();
                    return;
                }
                action.characteristic = action.device.getCharacteristic(BluetoothConnector.PAIRING_UUID);
                Log2.debug(action.device + "start unpair with callback");
                boolean status;
                {
                    if (action.characteristic != null) {
                        PacketWriter writer = new PacketWriter(action.device, 2, 4);
                        synchronized(action.device) {
                            status = writer.send(action.characteristic, 2, action.device.nextPacketSeq());
                        }
                    } else {
                        status = false;
                    }
                }
                // After a successful send, an admin network with a gateway refreshes the unit so
                // the gateway sees the change; the result itself comes from onEvent or onTimer.
                if (status) {
                    waitForCompletion();
                    Network2 network = BtDevice.this.network;
                    BluetoothGateway gateway = null;
                    if (network != null) {
                        NetworkController controller = network.controller;
                        if (controller != null) gateway = controller.gateway;
                    }
                    if (gateway != null && network.isAdmin()) {
                        Unit unit = BtDevice.this.unit;
                        if (unit != null && unit.deviceId > 0) {
                            gateway.refreshUnit(unit);
                        }
                    }
                } else {
                    Log2.debug(action.device + " unpair failed");
                    action.device.removeAction(action, true);
                    if (action.callback != null) {
                        action.callback.onResult(false);
                    }
                    action.device.maybeCloseGatt();
                }
            }

            // Reports failure and releases the connection; the callback is not cleared here.
            @Override
            public void onTimeout(DeviceAction action) {
                if (action.callback != null) {
                    action.callback.onResult(false);
                }
                action.device.maybeCloseGatt();
            }

            @Override
            public boolean onEvent(final DeviceAction action, GattEvent event) {
                boolean statusMatch = (event.type == GattEventType.Event_didWriteValueForCharacteristic);
                if (!statusMatch) return false;
                if (event.characteristic != action.characteristic) return false;
                {
                    {
                        // The unit is cleared only on status 0, and only when a callback is
                        // present; done is set either way so the timer stops acting.
                        if (action.callback != null) {
                            final boolean sstatus = event.status == 0;
                            if(sstatus){
                                action.device.setUnit(null);
                            }
                            action.callback.onResult(sstatus);
                        }

                        action.done = true;
                        action.device.maybeCloseGatt();
                    }
                    return true;
                }
            }

            // A device that now shows networkId 0 and unitId 0 has been unpaired even without a
            // write confirmation, so this counts as success.
            @Override
            public void onTimer(){
                if(BtDevice.this.device != null && !done){
                    if(BtDevice.this.networkId == 0L && BtDevice.this.unitId == 0) {
                        done = true;
                        if (callback != null) {
                            device.setUnit(null);
                            callback.onResult(true);
                        }
                        device.maybeCloseGatt();
                        device.removeAction(this, true);
                    }
                }
            }
        };
        Unit unit = this.unit;
        // The caller's callback is wrapped together with the current unit.
        action.callback = new PairingCallback(unit, callback);
        action.timeoutMillis = 15000L;
        if (unit != null) {
            unit.controllerSet = true;
        }
        // noAuth keeps a secure device with an auth key from running this action unless the device
        // requires auth or it is the device's pending action.
        action.noAuth = true;
        enqueueAction(action);
    }

    public boolean canConnect() {
        // Only a Closed device with a peripheral may start a connection; Connecting and Opened
        // both refuse.
        return device != null && state == ConnectionState.ConnectionClosed;
    }

    /**
     * Adds an action to the queue of pending actions and schedules it for execution.
     *
     * This method manages actions based on their state, ensuring that only appropriate
     * actions are run based on the connection status of the device. It also handles
     * redirecting actions to a Bluetooth gateway if necessary.
     *
     * @param action The action to be enqueued.
     */
    public void enqueueAction(DeviceAction action) {
        // A device with no link of its own passes the action, once, to the network's gateway
        // device when that device is open, has the same unit id above zero, and, if secure, has
        // its gateway at phase 6. The action's device is changed, so its callbacks then refer to
        // the gateway device.
        if (!isGatewayConnected() && !action.redirected && network != null) {
            BluetoothGateway othergw = network.controller.gateway;
            BtDevice gateway = othergw != null ? othergw.device : null;
            if (gateway != null && gateway.state == ConnectionState.ConnectionOpened && gateway.unitId == unitId && unitId > 0 &&
                    (!(gateway instanceof SecureBtDevice) || othergw.connectPhase == 6)) {
                Log2.debug(this + " redirect action to bluetoothGateway device " + gateway);
                action.device = gateway;
                gateway.enqueueAction(action);
                return;
            }
        }
        // A new exclusive action that finds another one queued is parked with running set, so
        // connect skips it; removeAction later takes it out and enqueues it again.
        if (action.exclusive && findExclusiveAction() != null && !action.running) {
            action.running = true;
            {
                synchronized(pendingActions) {
                    pendingActions.add(action);
                }
            }
            Log2.debug(this + " exclusive queud " + action);
            return;
        }
        // Cleared so that connect will run it; the timeout starts now, while the action is still
        // queued, not when it first runs.
        action.running = false;
        long timeout = action.timeoutMillis;
        if (timeout > 0L) {
            Handler handler = connector.handler;
            if (handler != null) {
                handler.postDelayed(new RequestFinisher(this, action), timeout);
            }
        }
        {
            synchronized(pendingActions) {
                pendingActions.add(action);
            }
        }
        // Runs the queue at once, which connects first if needed.
        scheduleQueue(0);
    }

    /**
     * Drops the device and times out its pending actions when it has not been seen for a minute,
     * unless it is connected without a gateway; a connection attempt stuck for 15 seconds is closed.
     *
     * @return true if the device was dropped.
     */
    public boolean timeoutIfStale(){
        if (device == null) {
            return false;
        }
        final long currentTime = System.currentTimeMillis();
        final long interval = currentTime - lastSeenTime;
        // Example: last seen 70 s ago while Closed drops the device. Connected without a gateway
        // keeps it regardless of age. Seen 10 s ago but Connecting for 16 s disconnects the
        // attempt and still returns false.
        if ((state == ConnectionState.ConnectionOpened && !isGatewayConnected()) || interval < 60 * 1000) {
            if(state == ConnectionState.ConnectionConnecting) {
                if ((currentTime - connectStartTime) >= 15000) {
                    disconnect();
                }
            }
            return false;
        }else {
            // Disconnects if a peripheral is held; the queue is then emptied under the lock, and
            // onTimeout runs outside it for every action not already done.
            setDevice(null);
            {
                // Create a copy of pending actions to avoid concurrent modification.
                LinkedList<DeviceAction> pendingActionsCopy;
                synchronized (pendingActions) {
                    pendingActionsCopy = new LinkedList<>(pendingActions);
                    pendingActions.clear();
                }
                for (DeviceAction action : pendingActionsCopy) {
                    if (!action.done) {
                        action.running = true;
                        action.done = true;
                        action.onTimeout(action);
                    }
                }
            }

            return true;
        }
    }

    public boolean matchUuid(UUID uuid, UUID other){
        // Only the second UUID is translated, so callers pass the found UUID first and the
        // constant second.
        return uuid.equals(legacyUuids ? BluetoothConnector.toLegacyUuid(other) : other);
    }

    public void sendRaw(byte[] bytes) throws IOException {
        // Parses the bytes as incoming state through the gateway; without a link they are dropped.
        if (isGatewayConnected()) {
            link.readIncomingState(new ByteReader(bytes));
        }
    }

    /**
     * Null here, so the pending-action test in connect never matches for this class.
     */
    public DeviceAction getPendingAction() {
        return null;
    }

    public AccessRole getRole() {
        // RoleDenied here, so an unpair on a secure device always fails unless the role is
        // overridden.
        return AccessRole.RoleDenied;
    }

    /**
     * Every action in a snapshot sees the event, so more than one may claim the same event; an
     * event no action claims is dropped. Claimed actions are removed without separate queue runs,
     * followed by one queue run.
     */
    public void dispatchEvent(GattEvent event){
        LinkedList<DeviceAction> copy;
        {
            synchronized (pendingActions) {
                copy = new LinkedList<>(pendingActions);
            }
        }
        LinkedList<DeviceAction> complete = new LinkedList<>();
        for (DeviceAction action : copy) {
            if (action.onEvent(action, event)) {
                action.done = true;
                complete.add(action);
            }
        }
        if(complete.size() > 0) {
            for (DeviceAction action : complete) {
                removeAction(action, false);
            }
            scheduleQueue(0);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications have no status, so they are always reported as 0.
        GattEvent event = new GattEvent(GattEventType.Event_didChangedValueForCharacteristic);
        event.characteristic = characteristic;
        event.status = 0;
        dispatchEvent(event);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The event is dispatched before the error flag is set, so actions see it first.
        GattEvent event = new GattEvent(GattEventType.Event_didUpdateValueForCharacteristic);
        event.characteristic = characteristic;
        event.status = status;
        dispatchEvent(event);
        if (status != 0) {
            hasError = true;
            Log2.debug(ErrorLog.newBuilder("onCharacteristicRead ").append(gatt.getDevice().getAddress())
                    .append(" status=").append(status).toString());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        GattEvent event = new GattEvent(GattEventType.Event_didWriteValueForCharacteristic);
        event.characteristic = characteristic;
        event.status = status;
        dispatchEvent(event);
        if (status != 0) {
            hasError = true;
            Log2.debug(ErrorLog.newBuilder("onCharacteristicWrite ").append(gatt.getDevice().getAddress())
                    .append(" status=").append(status).toString());
        }
    }

    /**
     * Stamps timings[2] and ignores status 257 without further action. The first status 133 on
     * connect sets hasError and falls through to the disconnect path; a repeat hands off to
     * ReconnectTask. Under the monitor a different stale gatt is closed and replaced. Success
     * starts service discovery on a new thread; anything else disconnects and, without a gateway,
     * retries after 1000 ms if the link came up or an attempt was under way.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
        final String addr;
        addr = (gatt != null) ? gatt.getDevice().getAddress() : "null";
        Log2.debug(ErrorLog.newBuilder("onConnectionStateChange status=", status, " newState=", newState, " address=")
                .append(addr).append(" gatt=").append(gatt).toString());
        timings[2] = System.currentTimeMillis();
        super.onConnectionStateChange(gatt, status, newState);
        if(gatt == null) return;
        if (status == 257) {
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == 133) {
            // A second error 133 is handled on a separate thread.
            if (hasError) {
                new Thread(new ReconnectTask(gatt)).start();
                return;
            }
            hasError = true;
        }
        boolean disconnected;
        synchronized (this) {
            if (this.gatt != null) {
                if (this.gatt != gatt) {
                    Log2.debug("disconnect m_gatt" + this.gatt + ", new gatt " + gatt);
                    BluetoothConnector.closeGatt(this.gatt, null);
                    this.gatt = gatt;
                }
            } else {
                Log2.debug("should not happen, m_gatt null");
                this.gatt = gatt;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                new Thread(this::onGattClosed).start();
                disconnected = false;
            } else {
                disconnected = true;
            }
        }
        if (disconnected) {
            // Read before disconnect, because disconnect changes the state to Closed.
            boolean connecting = state == ConnectionState.ConnectionConnecting;
            disconnect();
            if (!isGatewayConnected() && (newState == BluetoothProfile.STATE_CONNECTED || connecting)) {
                scheduleQueue(1000);
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != 0) {
            hasError = true;
            Log2.debug(ErrorLog.newBuilder("onDescriptorRead ").append(gatt.getDevice().getAddress())
                    .append(" status=").append(status).toString());
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Stamps timings[5]; the logged time is the open-to-connect gap, not this write's own
        // time.
        timings[5] = System.currentTimeMillis();
        if(status != 0) {
            Log2.debug(ErrorLog.newBuilder("onDescriptorWrite ").append(gatt.getDevice().getAddress())
                    .append(" descriptor=").append(descriptor.getUuid())
                    .append(" status=").append(status)
                    .append(" time=").append(timings[4] - timings[0]).toString());
            hasError = true;
        }
        // Carries the descriptor rather than a characteristic, so only actions that compare
        // descriptors, such as secure pairing, can claim it.
        final GattEvent event = new GattEvent(GattEventType.Event_didUpdateNotificationStateForCharacteristic);
        event.characteristic = null;
        event.descriptor = descriptor;
        event.status = status;
        dispatchEvent(event);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        if (status != 0) {
            hasError = true;
            Log2.debug(ErrorLog.newBuilder("onReadRemoteRssi ").append(gatt.getDevice().getAddress())
                    .append(" status=").append(status).toString());
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Takes every service whose UUID matches the mesh service, legacy-aware. It asks to read
        // the state characteristic (the version one on legacy devices) and stamps timings[3], or
        // opens the connection at once when that characteristic is absent. A failed discovery
        // disconnects and retries after 1000 ms.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            for(BluetoothGattService service : services) {
                Log2.debug(ErrorLog.newBuilder("service ").append(service.getUuid()).toString());
                if (matchUuid(service.getUuid(), BluetoothConnector.SERVICE_UUID)) {
                    Log2.debug("examplemesh found");
                    this.service = service;
                    for (BluetoothGattCharacteristic chr : service.getCharacteristics()) {
                        Log2.debug(ErrorLog.newBuilder("chr ").append(chr.getUuid()).toString());
                    }
                    UUID suuid = legacyUuids ? BluetoothConnector.VERSION_UUID : BluetoothConnector.STATE_UUID;
                    BluetoothGattCharacteristic schr = getCharacteristic(suuid);
                    if (schr != null) {
                        Log2.debug(ErrorLog.newBuilder("found ")
                                .append(legacyUuids ? BluetoothConnector.STATE_UUID_LEGACY : BluetoothConnector.STATE_UUID).toString());
                        gatt.readCharacteristic(schr);
                        timings[3] = System.currentTimeMillis();
                    } else {
                        onConnectionOpened(gatt);
                    }
                }
            }
        }else {
            hasError = true;
            Log2.debug("onServicesDiscovered failed " + status);
            disconnect();
            scheduleQueue(1000);
        }
    }

    /**
     * Always false here, so a pairing response checked by this class never passes.
     */
    public boolean parseResponse(final ByteReader state, int peerVersion){
        return false;
    }

    /**
     * Called when a Bluetooth connection to a device is established.
     *
     * <p>This method updates the connection state to open, resets the connection counters
     * and sets up the gateway configuration if needed.</p>
     *
     * @param gatt The BluetoothGatt instance representing the connection.
     */
    public void onConnectionOpened(BluetoothGatt gatt) {
        // Resets both sequence counters, the retry and error counts and the error flag, so the
        // first packets on the new link start at 1. The link moves to phase 5, and a missing
        // gateway configuration is created from the link device's network, secure or classic by
        // its class.
        state = ConnectionState.ConnectionOpened;
        Log2.debug(ErrorLog.newBuilder("connection opened on ").append(gatt.getDevice().getAddress()).toString());
        timings[4] = System.currentTimeMillis();
        commandSeq = 0;
        packetSeq = 0;
        retryCount = 0;
        errorCount = 0;
        hasError = false;
        BluetoothGateway link = this.link;
        if (link != null) {
            link.connectPhase = 5;
            if(link.configuration == null){
                BtDevice device1 = link.device;
                if(device1 != null) {
                    Network2 nw = device1.network;
                    if (nw != null) {
                        if (device1 instanceof SecureBtDevice) {
                            link.configuration = new SecureConfig(nw);
                        } else {
                            link.configuration = new ClassicConfig(nw);
                        }
                    }
                }
            }
        }
    }

    /**
     * The state fields change only on the first call after a connection; disconnectTime is set
     * only if the link had been open. The gateway part runs on every call: phase 9, conflict state
     * unknown and not synced.
     */
    public void onConnectionClosed() {
        ConnectionState previous = state;
        if (previous != ConnectionState.ConnectionClosed) {
            mtu = 23;
            if (previous == ConnectionState.ConnectionOpened) {
                disconnectTime = System.currentTimeMillis();
            }
            state = ConnectionState.ConnectionClosed;
            service = null;
            logConnectionTimes();
            sessionNonce = null;
        }
        BluetoothGateway link = this.link;
        if (link != null) {
            link.connectPhase = 9;
            GatewayConfig configuration = link.configuration;
            if (configuration != null) {
                configuration.conflictState = ConflictState.ConflictStateUnknown;
                configuration.setSynced(false);
            }
        }
    }

    /**
     * The gatt is closed and set to null under the monitor, and the state reset then runs outside
     * it.
     */
    public void closeGatt() {
        synchronized (this) {
            BluetoothConnector.closeGatt(gatt, this);
            gatt = null;
        }
        onConnectionClosed();
    }

    /**
     * With a link the gateway alone handles the disconnect; this device's gatt is closed only when
     * there is no link.
     */
    public void disconnect() {
        BluetoothGateway link = this.link;
        if (link != null) {
            link.disconnect();
        } else {
            closeGatt();
        }
    }

    /**
     * Example: timings 1000, 1050 and 1300 with index 3 zero log connect 50 and connchange 250,
     * then "error connchange" (or "nogw") with total 300. The array is zeroed only when debug
     * logging is on and timings[0] was set.
     */
    public void logConnectionTimes() {
        if (Log2.debugEnabled && timings[0] > 0L) {
            String[] steps = {"connect", "connchange", "services", "opened", "descriptor", "version", "time", "state"};
            int next;
            for (int i = 1; i < timings.length; i = next) {
                Log2.debug(ErrorLog.newBuilder("connection time ").append(steps[i - 1]).append(": ")
                        .append(timings[i] - timings[i - 1]).toString());
                next = i + 1;
                // The first missing timestamp ends the report.
                if (next < timings.length && timings[next] == 0L) {
                    Log2.debug(ErrorLog.newBuilder("connection time ")
                            .append(isGatewayConnected() ? ErrorLog.newBuilder("error ").append(steps[i - 1]).toString() : "nogw")
                            .append(" total: ").append(timings[i] - timings[0]).toString());
                    break;
                }
                if (i == timings.length - 1) {
                    Log2.debug(ErrorLog.newBuilder("connection time total: ").append(timings[i] - timings[0]).toString());
                }
            }
            Arrays.fill(timings, 0L);
        }
    }

    /** The link is up: services are discovered (GattDevice and GattConnection raise the MTU first). */
    public synchronized void onGattClosed() {
        // Synchronized with closeGatt, so the gatt cannot be set to null between the check and
        // discoverServices.
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    @Override
    public int getThreshold() {
        return threshold;
    }

    @Override
    public int getUpdateState() {
        return updateState;
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * Preferred devices sort after the rest. Within one network, unassigned come before assigned,
     * then by address, with a null address first. Across networks, assigned still sort after. Two
     * manager networks compare by name; otherwise a missing network or equal manager status
     * compares by network id string, and the manager network comes first.
     */
    @Override
    public int compareTo(Object other) {
        Device otherDevice = (Device) other;
        boolean preferred = connector.domain.isPreferredDevice(this);
        boolean otherPreferred = connector.domain.isPreferredDevice(otherDevice);
        if (preferred != otherPreferred) {
            return preferred ? 1 : -1;
        }
        Network2 otherNetwork = otherDevice.getNetwork();
        UnitAddress otherAddress = otherDevice.getAddress2();
        if (network == otherNetwork) {
            if (isAssigned() == otherDevice.isAssigned()) {
                if (Objects.equals(address, otherAddress)) {
                    return 0;
                }
                UnitAddress address = this.address;
                if (address == null) {
                    return -1;
                }
                return address.compareTo(otherAddress);
            }
            return isAssigned() ? 1 : -1;
        }
        if (isAssigned() != otherDevice.isAssigned()) {
            return isAssigned() ? 1 : -1;
        }
        if (network != null && network.isManager() && otherNetwork != null && otherNetwork.isManager()) {
            String displayName = network.name != null ? network.name : "";
            String otherName = otherNetwork.name != null ? otherNetwork.name : "";
            return displayName.compareTo(otherName);
        }
        if (network == null || otherNetwork == null || network.isManager() == otherNetwork.isManager()) {
            String id = network != null && network.networkId != null ? network.networkId : "";
            String otherId = otherNetwork != null && otherNetwork.networkId != null ? otherNetwork.networkId : "";
            return id.compareTo(otherId);
        }
        return network.isManager() ? -1 : 1;
    }

    @Override
    public boolean equals(Object other) {
        // Two devices with addresses are equal when the addresses match; anything else falls back
        // to identity.
        if (other != this && address != null && other instanceof BtDevice) {
            Device otherDevice = (Device) other;
            if (otherDevice.getAddress2() != null) {
                return address.equals(otherDevice.getAddress2());
            }
        }
        return super.equals(other);
    }

    @Override
    public String toString() {
        FixtureInfo fixture = this.fixture;
        // Locale.US keeps the numbers and hex fields formatted the same on every device locale.
        return String.format(Locale.US,
                "BtDevice(addr=%s, id=%d, network=%x, type=%s, conn=%s,  peri=%s, gatt=%s, fixture=%s, fixtureStatus=%s, rssi=%d, conformant=%s, cpu=%s, protocol=%d, flags=%x, mtu=%d)",
                address, unitId, networkId, fixture != null ? fixture.type : 0, state, device, gatt, fixture,
                fixture != null ? fixture.status : Integer.valueOf(0), rssi, legacyUuids, getCpuType(),
                protocolVersion, flags, mtu);
    }
}
