/*
 * Drives one Bluetooth-attached gateway device. It tracks which network units are reachable
 * through it, coalesces unit state changes and writes them to the device's state characteristic,
 * sends the clock and daylight-saving schedule, and polls the connection. checkConnectionState is
 * the periodic entry point: it updates connectPhase, queues an EnableNotifyAction once the link is
 * closed and idle, and marks units online or offline. updateUnitState and restoreStates fill
 * pendingChanges, and flushStateChanges drains them on the connector's handler thread, at most one
 * flush at a time and normally no sooner than 125 ms after the last recorded write. Several hooks
 * here are empty or return fixed values and do nothing unless overridden.
 */
package app.bluetooth.device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.control.AccessRole;
import app.control.AppHandlers;
import app.control.DateType;
import app.control.ItemIcon;
import app.control.Network2;
import app.control.Scene;
import app.control.TimeSchedule;
import app.control.TimeType;
import app.control.Unit;
import app.control.UnitEvent;
import app.control.ValueRef;

import app.bluetooth.device.extended.ExtendedDevice;

import app.core.bluetooth.Device;
import app.gateway.GatewayBase;

import app.util.ByteReader;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

import app.util.ErrorLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothGateway extends GatewayBase {

    public final BluetoothConnector connector;
    public final BtDevice device;
    /**
     * Set to null on every disconnect; buildDiagnostics includes it only while the network is
     * started.
     */
    public GatewayConfig configuration;
    /**
     * Recomputed on each checkConnectionState pass; true when any reachable, assigned unit reports
     * a pending firmware update.
     */
    public boolean hasActiveUnit;
    /**
     * Keeps at most one flush runnable outstanding; the runnable clears it when it reaches its
     * final step.
     */
    public boolean flushScheduled;
    /**
     * Set before an EnableNotifyAction is queued and again by that action; false while
     * stateCharacteristic is still set is what EnableNotifyAction.onEvent reads as a removal.
     */
    public boolean notifyEnabled;
    /**
     * Published by EnableNotifyAction under the device lock; while null, the flush runnable logs
     * and writes nothing.
     */
    public BluetoothGattCharacteristic stateCharacteristic;
    /**
     * Set by markStateDirty and cleared as soon as sendTime starts.
     */
    public boolean stateDirty;

    /**
     * Reset to 1 when the network is missing, unloaded, stale or stopped, or the adapter reports
     * state 1; 3 when the adapter reports state 0; 4 once a notify action is queued.
     */
    public int connectPhase = 1;
    /**
     * Most recently queued EnableNotifyAction; it is removed from the device queue before a
     * replacement is queued.
     */
    public DeviceAction pendingAction;

    /**
     * Time of the last mid-batch packet write in the flush; the next flush is delayed until 125 ms
     * after it.
     */
    public long lastFlushMillis;

    public BluetoothGateway(BluetoothConnector bluetoothConnector, BtDevice btDevice) {
        super(btDevice.network);
        this.device = btDevice;
        this.connector = bluetoothConnector;
        // Back-link that EnableNotifyAction reads to reach this gateway from its device.
        btDevice.link = this;
    }

    @Override
    public List<Unit> getAttachedUnits() {
        // Collects the network's units that have an address; the list is empty when the device has
        // no network.
        ArrayList<Unit> list = new ArrayList<>();

        Network2 network = this.device.network;
        if (network != null) {
            Iterator<Unit> it = network.getUnitList().iterator();
            while (it.hasNext()) {
                Unit unit = it.next();
                if (unit.address != null) {
                    list.add(unit);
                }
            }
        }
        return list;
    }

    public void setCompletionCallback(BooleanCallback res) {

    }

    public void onSessionStart() {
    }

    @Override
    public void updateUnitState(Unit unit, ValueRef valueRef, Scene scene) {
        // Coalesces by unit identity: a second change for the same unit before a flush overwrites
        // its value and scene, so only the latest reaches the device. Changes with a null unit,
        // value or address are dropped without scheduling a flush.
        synchronized (this.pendingChanges) {
            if (unit != null && valueRef != null) {
                if (unit.address != null) {
                    PendingChange pendingChange = null;
                    for (PendingChange pc : this.pendingChanges) {
                        if (pc.unit == unit) {
                            pendingChange = pc;
                            break;
                        }
                    }

                    if (pendingChange != null) {
                        pendingChange.value = valueRef;
                        pendingChange.scene = scene;
                    } else {
                        this.pendingChanges.add(new PendingChange(unit, valueRef, scene));
                    }
                    // Called while holding the lock; flushStateChanges only posts a runnable, so
                    // the actual drain happens later on the handler thread.
                    flushStateChanges();
                }
            }
        }
    }

    public void refreshUnit(Unit unit) {
        if (unit != null) {
            // Delegates to scheduleRefresh with a one-second delay and forceControls false.
            scheduleRefresh(unit.deviceId, false, 1000);
        }

    }

    public void scheduleRefresh(int deviceId, boolean forceControls, int delayMillis) {
        Network2 network = this.device.network;
        // Refresh tasks are posted only for admin networks; other networks skip the refresh
        // without logging.
        if (network != null && network.isAdmin()) {
            AppHandlers.handler.postDelayed(new RefreshTask(this, forceControls, network, deviceId), (long) delayMillis);
        }

    }

    public JSONObject buildDiagnostics() {
        JSONObject jSONObject = new JSONObject();
        try {
            // The connection state is stored by ordinal, so reordering ConnectionState changes
            // this output.
            jSONObject.put("state", this.device.state.ordinal());
            jSONObject.put("unitID", this.device.unitId);
            if (this.device.device != null) {
                jSONObject.put("peripheral", this.device.device + " " + this.device.device.getName());
            }

            // Configuration is added only while the network is started and a configuration is
            // present; disconnect nulls it.
            if (device.network != null && device.network.started && this.configuration != null) {
                jSONObject.put("configuration", this.configuration.toJson());
            }
        } catch (JSONException e) {
            Log2.error(this + " buildDiagnostics " + e, e);
        }
        return jSONObject;

    }


    public void flushStateChanges() {
        Handler mainHandler = this.connector.handler;
        // A call while a runnable is pending returns at once; changes queued meanwhile are still
        // sent, because the runnable takes the pending list only at its final step.
        if (!flushScheduled && mainHandler != null) {
            final Handler handler = mainHandler;
            this.flushScheduled = true;
            // Hops to the UI thread and back to the connector's handler before flushing.
            final Runnable runnable = new Runnable() {
                // Counts passes: 0 posts to the UI thread, 1 posts back to the handler, anything
                // higher does the work.
                public int step;

                public void run() {
                    int i = this.step;
                    if (i == 0) {
                        this.step = 1;
                        connector.domain.casa.runOnUiThread(this);
                    } else if (step == 1) {
                        this.step = 2;
                        handler.post(this);
                    } else {
                        // Cleared before draining, so a change queued during the write schedules a
                        // fresh flush instead of waiting on this one.
                        flushScheduled = false;
                        BtDevice btDevice = device;
                        if (btDevice.network == null) {
                            Log2.log(BluetoothGateway.this + "reallyFlushStateChanges null network");
                            return;
                        }
                        BluetoothGattCharacteristic stateChar = stateCharacteristic;
                        if (stateChar == null) {
                            Log2.log(BluetoothGateway.this + "reallyFlushStateChanges null m_stateChar");
                        } else if (!(btDevice instanceof ExtendedDevice) || btDevice.getRole() != AccessRole.RoleDenied) {
                            List takePendingChanges = takePendingChanges();
                            long currentTimeMillis = System.currentTimeMillis();
                            boolean hasChanges = false;
                            PacketWriter packet = null;
                            if (!takePendingChanges.isEmpty()) {
                                // Packets come from createPacket, sized to the MTU less three
                                // bytes, with a header length of 6.
                                packet = createPacket(false, 6);
                                hasChanges = true;
                                Iterator it = takePendingChanges.iterator();
                                while (it.hasNext()) {
                                    PendingChange pendingChange = (PendingChange) it.next();
                                    // The base isEntryWritable accepts everything, so a batch fits
                                    // one packet; an override returning false makes this branch
                                    // send the full packet, stamp lastFlushMillis and retry the
                                    // entry in a new packet.
                                    if (!isEntryWritable(pendingChange, packet)) {
                                        device.writeSignedData(packet, stateChar);
                                        lastFlushMillis = currentTimeMillis;
                                        PacketWriter createPacket = createPacket(false, 6);
                                        isEntryWritable(pendingChange, createPacket);
                                        packet = createPacket;
                                    }
                                }
                            }
                            // Receives the last, unsent packet, or null with hasChanges false when
                            // nothing was pending; the base writeStateFrame does nothing.
                            writeStateFrame(stateChar, packet, hasChanges, currentTimeMillis);
                        }
                    }
                }
            };
            // Throttle example: 40 ms after the last flush the runnable is delayed by 85 ms; after
            // more than 125 ms it is posted at once.
            long currentTimeMillis = System.currentTimeMillis() - this.lastFlushMillis;
            if (currentTimeMillis > 125) {
                handler.post(runnable);
            } else {
                handler.postDelayed(runnable, 125 - currentTimeMillis);
            }

        }
    }


    /**
     * Needs a non-null network on the device. The packet carries local date and time, the current
     * UTC offset in minutes, the next daylight-saving transition as an encoded TimeSchedule, the
     * size of that shift, and the network's coordinates.
     */
    public void sendTime() {
        Calendar calendar;
        TimeZone timeZone;
        int dstChange;
        stateDirty = false;
        Calendar instance = Calendar.getInstance();
        TimeZone networkZone = this.device.network.timeZone;
        if (networkZone != null) {
            // When set, the network's zone replaces the phone's default zone for every field
            // computed below.
            instance.setTimeZone(networkZone);
        }
        TimeZone calendarZone = instance.getTimeZone();
        TimeSchedule timeSchedule = new TimeSchedule(this.device.network.domain.casa);
        timeSchedule.dateType = DateType.DateTypeDate;
        timeSchedule.timeType = TimeType.TimeTypeHourMinute;
        if (calendarZone.useDaylightTime()) {
            // Bisects the coming 366 days, to the minute, for the next offset change.
            long timeInMillis = instance.getTimeInMillis();
            // Starts from the top of the current hour; for example 10:37 gives low 10:00 and high
            // 366 days later.
            long low = timeInMillis - (timeInMillis % 3600000);
            long high = 31622400000L + low;
            long mid = (low + high) / 2;
            int offset = calendarZone.getOffset(low);
            // Invariant: the offset at low equals the starting offset, and each new mid is rounded
            // down to a whole minute.
            while (high - low > 60000) {
                if (calendarZone.getOffset(mid) == offset) {
                    low = mid;
                } else {
                    high = mid;
                }
                long midpoint = (low + high) / 2;
                mid = midpoint - (midpoint % 60000);
            }
            // Shift in minutes, for example +60 when clocks move forward an hour and -60 when they
            // move back.
            int changeMinutes = (calendarZone.getOffset(high) - offset) / 60000;
            Date date = new Date(high);
            Calendar transition = Calendar.getInstance();
            if (networkZone != null) {
                transition.setTimeZone(networkZone);
            }
            transition.setTime(date);
            // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH (zero-based, hence +1),
            // DAY_OF_MONTH, HOUR_OF_DAY and MINUTE.
            timeSchedule.year = transition.get(1);
            timeSchedule.month = transition.get(2) + 1;
            timeSchedule.day = transition.get(5);
            timeSchedule.hour = transition.get(11);
            timeSchedule.minute = transition.get(12);
            // Turns the post-change wall clock back into the pre-change one: a spring-forward
            // transition shown as 03:00 with +60 becomes 180 - 60 = 120, so 02:00. If the result
            // would fall outside the day, the unshifted hour and minute are kept.
            int localMinutes = (timeSchedule.hour * 60) + timeSchedule.minute + (-changeMinutes);
            if (localMinutes >= 0 && localMinutes < 1440) {
                timeSchedule.hour = localMinutes / 60;
                timeSchedule.minute = localMinutes % 60;
            }
            dstChange = changeMinutes;
            timeZone = calendarZone;
            calendar = instance;
            ErrorLog.appendAndLog(new StringBuilder().append("transition  date=").append(date).append(" time=").append(timeSchedule).append(" dstChange "), dstChange);
        } else {
            calendar = instance;
            timeZone = calendarZone;
            dstChange = 0;
        }
        // Legacy-UUID devices get a different size argument and first byte; the date and time
        // fields that follow are the same for both.
        PacketWriter createPacket = new PacketWriter(this.device, 3, this.device.legacyUuids ? 5 : 25, true, 6);
        try {
            if (this.device.legacyUuids) {
                createPacket.writeByte(7);
            } else {
                createPacket.writeByte(10);
            }
            createPacket.writeShort(calendar.get(1));
            createPacket.writeByte(calendar.get(2) + 1);
            createPacket.writeByte(calendar.get(5));
            createPacket.writeByte(calendar.get(11));
            createPacket.writeByte(calendar.get(12));
            createPacket.writeByte(calendar.get(13));
            // Current offset of the chosen zone in minutes, for example 120 for UTC+2.
            createPacket.writeShort(timeZone.getOffset(calendar.getTimeInMillis()) / 60000);
            createPacket.writeInt(timeSchedule.encode());
            createPacket.writeByte(dstChange);
            // Coordinates go through UiUtils.toFixedPoint; extended devices get them as plain
            // ints, others as compact ints followed by the latitude's top byte.
            int latitudeValue = (int) UiUtils.toFixedPoint(this.device.network.latitude);
            int longitudeValue = (int) UiUtils.toFixedPoint(this.device.network.longitude);
            Device device2 = this.device;
            if (device2 instanceof ExtendedDevice) {
                createPacket.writeInt(latitudeValue);
                createPacket.writeInt(longitudeValue);
                createPacket.writeShort(0);
                // Field 14 is MILLISECOND, written multiplied by 1000.
                createPacket.writeCompactInt(calendar.get(14) * 1000);
            } else {
                createPacket.writeCompactInt(latitudeValue);
                createPacket.writeCompactInt(longitudeValue);
                createPacket.writeShort(0);
                createPacket.writeCompactInt(calendar.get(14) * 1000);
                createPacket.writeByte(latitudeValue >> 24);
            }
        } catch (IOException e) {
            Log2.error(this + " sendTime " + e, e);
        }
        boolean send = false;
        // Holding the device lock keeps the sequence number from nextPacketSeq paired with this
        // write, as the other senders that lock the same device do.
        synchronized (this.device) {
            send = createPacket.send(this.device.getCharacteristic(BluetoothConnector.COMMAND_UUID), 2, this.device.nextPacketSeq());
        }
        if (send) {
            Log2.log("sendTime " + UiUtils.toHex(createPacket.toByteArray()));
            // Slot 7 of timings records the last successful time send; a failed send leaves it
            // unchanged.
            this.device.timings[7] = System.currentTimeMillis();
            return;
        }
        Log2.log("sendTime failed");

    }


    @Override
    public boolean isRecentlyConnected() {
        // True while a peripheral is attached, or for 60 seconds after lastSeenTime.
        return this.device.device != null || System.currentTimeMillis() - this.device.lastSeenTime < 60000;
    }

    @Override
    public List<Unit> getReadyUnits() {

        ArrayList<Unit> list = new ArrayList<>();
        List<Unit> attachedUnits = getAttachedUnits();

        // A unit counts only when online, fitted with a smart switch, and its device exists and
        // reports a strong signal.
        for (Unit unit : attachedUnits) {
            if (unit.online && unit.hasSmartSwitch()) {
                Device associatedDevice = unit.getOrCreateDevice();
                if (associatedDevice != null && associatedDevice.isStrongSignal()) {
                    list.add(unit);
                }
            }
        }
        return list;
    }


    @Override
    public void disconnect() {

        Log2.log(this + " disconnect called: " + this.notifyEnabled + " char=" + this.stateCharacteristic);

        // Captured before closeGatt runs; afterwards the peripheral reference is cleared unless
        // the device was in ConnectionConnecting at that moment.
        boolean wasDisconnected = device.state != ConnectionState.ConnectionConnecting;
        device.closeGatt();

        this.notifyEnabled = false;

        // notifyEnabled is already false here, so EnableNotifyAction.onEvent treats this
        // synthetic event as removal. It clears stateCharacteristic and consumes the event. Keep
        // this order.
        if (stateCharacteristic != null) {
            GattEvent evt = new GattEvent(GattEventType.Event_didChangedValueForCharacteristic);
            evt.characteristic = stateCharacteristic;
            device.dispatchEvent(evt);
        }

        if (wasDisconnected) {
            device.setDevice(null);
        }

        // Removes the configuration from buildDiagnostics until a new one is set.
        configuration = null;
    }

    @Override
    public String toString() {
        return String.format("BluetoothGateway(peri=%s, gatt=%s,  state=%s, conformant=%s) ", new Object[]{this.device.device, this.device.gatt, this.device.state, Boolean.valueOf(this.device.legacyUuids)});

    }

    @Override
    public void shutdown() {
        disconnect();
    }


    @Override
    public void checkConnectionState() {

        Network2 network2 = this.device.network;
        if (network2 == null) {
            // Every early return here leaves connectPhase at 1 and skips the poll hooks and unit
            // updates below.
            this.connectPhase = 1;
            return;
        }
        if (!network2.isLoaded()) {
            this.connectPhase = 1;
            return;
        }

        // A stale device resets the phase but does not end the check.
        if (this.device.timeoutIfStale()) {
            this.connectPhase = 1;
        }
        if (!this.device.network.started) {
            this.connectPhase = 1;
            return;
        }

        // Adapter state 0 sets phase 3 and ends the check; state 1 sets phase 1 and ends it unless
        // the UI is visible; higher values go on.
        int adapterState = this.connector.getAdapterState();
        if (adapterState <= 1) {
            if (adapterState == 0) {
                this.connectPhase = 3;
            } else {
                this.connectPhase = 1;
            }
            if (!this.connector.domain.uiVisible || adapterState == 0) {
                return;
            }
        }

        boolean connectAllowed = this.connector.shouldConnect();

        BluetoothConnector bluetoothConnector = this.connector;


        Network2 connectNetwork = this.device.network;

        checkConnection:
        if (connectNetwork != null && !bluetoothConnector.disabled) {
            BluetoothGateway bluetoothGateway = connectNetwork.controller.gateway;
            if (bluetoothGateway != null) {
                BtDevice device = bluetoothGateway.device;
                if (device.device != null) {
                    long currentTime;
                    // A device in ConnectionConnecting for 15 seconds or more is disconnected;
                    // otherwise the check goes on.
                    if (bluetoothGateway.device.state != ConnectionState.ConnectionConnecting || (currentTime = System.currentTimeMillis() - bluetoothGateway.device.connectStartTime) < 15000) {
                        if (bluetoothConnector.isConnected() && connectAllowed) {
                            Log2.log("BluetoothConnector.checkConnectionToNetwork connected");
                        } else {
                            // When the link is ConnectionClosed, connecting is allowed and config
                            // or crash items are queued, the labelled break skips enabling
                            // notifications for this pass.
                            boolean closed = bluetoothGateway.device.state == ConnectionState.ConnectionClosed;
                            if (closed) {
                                synchronized (bluetoothConnector.pendingConfigs) {
                                    if (connectAllowed && !bluetoothConnector.pendingConfigs.isEmpty()) {
                                        Log2.log(bluetoothConnector + "configs " + bluetoothConnector.pendingConfigs.size());
                                        break checkConnection;
                                    }
                                }
                                synchronized (bluetoothConnector.pendingCrashes) {
                                    if (connectAllowed && !bluetoothConnector.pendingCrashes.isEmpty()) {
                                        Log2.log(bluetoothConnector + "crashes " + bluetoothConnector.pendingCrashes.size());
                                        break checkConnection;
                                    }
                                }
                                if (!bluetoothGateway.notifyEnabled && device.network != null) {
                                    // Set before queuing, so the next pass does not queue a second
                                    // action.
                                    bluetoothGateway.notifyEnabled = true;
                                    if (bluetoothGateway.pendingAction != null) {
                                        device.removeAction(bluetoothGateway.pendingAction, false);
                                    }
                                    bluetoothGateway.connectPhase = 4;
                                    // Both constructor arguments are the same device.
                                    bluetoothGateway.pendingAction = new EnableNotifyAction(device, device);
                                    bluetoothGateway.device.enqueueAction(bluetoothGateway.pendingAction);
                                    Log2.log(bluetoothGateway + " enableStateNotify dispatched");
                                }
                            }
                        }
                    } else {
                        bluetoothGateway.disconnect();
                        Log2.log(bluetoothConnector + " connect timeout " + currentTime);
                    }
                }
            }
        } else {
            Log2.log(bluetoothConnector + "network " + connectNetwork + " disabled " + bluetoothConnector.disabled);

        }

        onPoll();
        boolean isOpened = this.device.state == ConnectionState.ConnectionOpened;

        if (isOpened) {
            onConnected();
        }

        // Units stay reachable for three seconds after disconnectTime, so a brief drop does not
        // take them offline.
        boolean unitsReachable = isOpened || System.currentTimeMillis() - this.device.disconnectTime < 3000;
        List<Unit> attachedUnits = getAttachedUnits();

        boolean active = false;
        for (Unit unit : attachedUnits) {

            if (!unitsReachable) {
                unit.setOnline(false);
                continue;
            }

            Device associatedDevice = unit.getOrCreateDevice();
            // Units whose device is not a BtDevice keep their current online flag.
            if (!(associatedDevice instanceof BtDevice)) {
                continue;
            }

            BtDevice btDevice = (BtDevice) associatedDevice;
            if (!btDevice.isAssigned()) {
                unit.setOnline(false);
                continue;
            }

            if (btDevice.hasFirmwareUpdate()) {
                active = true;
            }

            // Moves the connector from protocol generation 1 to 2 once any unit reports a protocol
            // version above 11; nothing here lowers it.
            if (btDevice.protocolVersion > 11) {
                if (this.connector.protocolGeneration == 1) {
                    this.connector.protocolGeneration = 2;
                }
            }
        }

        hasActiveUnit = active;
    }


    @Override
    public void reset() {

        // disconnect runs first so it still sees the old state and characteristic; the fields are
        // then forced to a closed, unseen state with notifications off.
        disconnect();
        for (Unit unit : getAttachedUnits()) {
            unit.setDevice(null);
            unit.setOnline(false);
        }

        this.device.lastSeenTime = 0;
        this.device.device = null;
        this.device.service = null;
        this.device.state = ConnectionState.ConnectionClosed;

        notifyEnabled = false;
        connectPhase = 1;
    }

    public void onPoll() {
    }

    public void onConnected() {
    }

    public void onReset() {
    }

    public void onUnitEvent(UnitEvent unitEvent, Unit unit, int i) {
    }

    public PacketWriter createPacket(boolean flag, int headerLength) {
        // flag picks 4 or 3 as the first PacketWriter argument; the payload limit is the MTU minus
        // the three-byte ATT write header.
        return new PacketWriter(this.device, flag ? 4 : 3, this.device.getMtu() - 3, false, headerLength);
    }

    @Override
    public void markStateDirty() {

        this.stateDirty = true;
    }

    @Override
    public void restoreStates(List<PendingChange> changes) {
        // updateUnitState takes the same lock again, which Java monitors allow; flushScheduled
        // makes the extra flush call below harmless.
        synchronized (this.pendingChanges) {
            for (PendingChange change : changes) {
                updateUnitState(change.unit, change.value, change.scene);
            }
        }
        flushStateChanges();

    }

    /**
     * Base version accepts every entry, so the flush never splits a batch.
     */
    public boolean isEntryWritable(PendingChange pendingChange, ByteWriter writer) {
        return true;
    }

    public void writeStateFrame(BluetoothGattCharacteristic characteristic, PacketWriter packetWriter, boolean hasChanges, long timestamp) {
    }

    public void readIncomingState(ByteReader byteReader) throws IOException {
        // Base version logs the unread bytes as hex for subclasses that do not override it.
        Log2.log("wrong readIncomingState " + UiUtils.toHex(byteReader.readBytes()));
    }

    public void onIncomingData(ByteReader byteReader) {
    }

    public void onStateValue(int i) {
    }

    public void onDisconnected() {
    }

    public void onNetworkChange(boolean z2) {
    }

    public void onItemIcon(ItemIcon itemIcon) {
    }

    public static void logBtLog(ByteReader reader) throws IOException {
        // Reads every remaining byte and logs it decoded as UTF-8; malformed bytes are replaced,
        // not rejected.
        byte[] data = new byte[reader.available()];
        reader.readFully(data);
        ErrorLog.appendAndLog(new StringBuilder("BTLOG: "), new String(data, StandardCharsets.UTF_8));
    }
}
