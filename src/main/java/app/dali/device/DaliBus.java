/*
 * Holds the DALI devices of one unit in a map keyed by address or serial key, and runs their I/O
 * as a singly linked queue of Loader requests chained through next, with activeRequest as the
 * head. submitRequest links a request in and, when the queue was empty, schedules
 * pollActiveRequest to execute it; finishRequest completes or cancels the head or unlinks a queued
 * entry. updateIdentity feeds bank 0 replies back into the map, rekeying or replacing devices when
 * the serial changes, and claimAddress keeps one addressed device per address. exportConfig and
 * importConfig move identified devices to and from JSON.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.BaseBus;
import app.control.Registry;
import app.control.Unit;
import app.util.Log2;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** DALI Bus. */
public class DaliBus extends BaseBus {

    /**
     * Shared zero-length array passed to toArray in listActiveDevices.
     */
    public static final DaliDevice[] EMPTY_DEVICES = new DaliDevice[0];

    /**
     * Keys starting with SERIAL. belong to devices identified by serial; exportConfig and
     * importConfig treat keys starting with DALI.A as provisional and never store them.
     */
    public final HashMap<String, DaliDevice> devicesByKey;
    /**
     * Read by finishRequest and toString; if it is still set when the head is finished,
     * abortPending is raised.
     */
    public boolean ioInProgress;
    /**
     * Head of the request queue; every later request is reached through Loader.next.
     */
    public Loader activeRequest;
    /**
     * While set, pollActiveRequest does not execute the head and instead schedules a RetryTask.
     */
    public boolean abortPending;

    public final Registry host;

    public DaliBus(Registry reg) {
        super("DALI");

        // host and the inherited registry refer to the same Registry.
        this.host = reg; this.registry = reg;
        devicesByKey = new HashMap<String, DaliDevice>();
    }

    /**
     * Update DaliDevice based on response to DT50 read-out command.
     * <p>
     * This may reassign the provided device when serial number has changed, i.e.
     * the driver has been changed by a new one at the same address.
     *
     * @param device
     *            the device at the requested address
     * @param replaced
     *            {@code true} when the device is already the replacement, so no
     *            other device is looked up by serial
     * @param deviceInfo
     *            the memory bank 0 data
     * @param listener
     *            optional listener for changed values
     */
    public static DaliDevice updateIdentity(DaliDevice device, boolean replaced, byte[] deviceInfo, DeviceListener listener) {
        // Both a reply and a device are required; otherwise the device is returned unchanged after
        // a debug log.
        if (deviceInfo != null && device != null) {
            int curAddress = device.address;

            byte[] bank = device.getMemoryBank(0);
            // A missing or short bank 0 means a first identification: store the reply, claim the
            // address, rekey by serial and fill the fields derived from the GTIN lookup.
            if (bank == null || bank.length < 27) {
                device.writeBank(0, deviceInfo);

                device.bus.claimAddress(device, curAddress);
                String newKey = device.computeKey();
                // A zero serial keeps the device under its existing key; a new key is also
                // re-added to the map.
                if (device.getSerial() != 0L && !Objects.equals(device.key, newKey)) {
                    device.setKey(newKey);
                    device.bus.addDevice(device);
                }

                long gtin = device.getGtin();
                if (listener != null) {
                    listener.onDeviceValue(device, "GTIN", UiUtils.formatGtin(gtin));
                }

                Map<String, String> props = DeviceIdentity.lookup(gtin);
                String deviceType = props.get("device_type");
                String odm = props.get("ODM");
                String model = props.get("model");
                // A true result from setField switches the device to mode true; the listener hears
                // ODM only when the lookup supplied one.
                if (odm != null) {
                    if (device.setField(odm, "ODM")) {
                        device.setMode(true);
                    }

                    if (listener != null) {
                        listener.onDeviceValue(device, "ODM", odm);
                    }
                }

                // Without a device type from the lookup, a fixed default type is applied; the
                // listener is told only when the chosen setter returns true.
                if ((deviceType != null ? device.setDeviceType(deviceType) : device.setDefaultType("DEXAL")) && listener != null) {
                    listener.onDeviceValue(device, "device_type", device.getDeviceType());
                }

                if (model != null) {
                    device.setModel(model);
                    if (listener != null) {
                        listener.onDeviceValue(device, "model", device.model);
                    }
                }

                return device;
            } else {
                // Only the first 27 bytes are compared, so a longer reply with the same prefix
                // counts as unchanged.
                byte[] newBank = UiUtils.copyPrefix(deviceInfo, 27);
                if (Arrays.equals(bank, newBank)) {
                    return device;
                } else {
                    Log2.debug("Change of driver detected (?) serial has changed");
                    // Serial taken from bytes 11 to 18 of the new bank; zero cannot identify
                    // another driver, so the current device is kept.
                    long serialNo = UiUtils.readUnsigned(newBank, 11, 8);
                    if (serialNo == 0L) {
                        return device;
                    } else {
                        DaliBus bus = device.bus;
                        Long serial = serialNo;

                        DaliDevice otherDevice = null;
                        String serialKey = DaliDevice.keyFor(serial);
                        if (serialKey != null) {
                            otherDevice = bus.devicesByKey.get(serialKey);
                        }

                        // replaced is true on every recursive call, so the serial lookup runs at
                        // most once per chain; the found device takes over the current address and
                        // is re-identified with the new bank.
                        if (otherDevice != null && !replaced) {
                            // another device with the same serial already exists
                            otherDevice.setAddress(curAddress);
                            otherDevice.bus.claimAddress(otherDevice, curAddress);
                            return updateIdentity(otherDevice, true, newBank, listener);
                        } else {
                            // A fresh device is created at the same address under the serial key,
                            // added to the map, and then identified by the recursive call.
                            serialKey = DaliDevice.keyFor(serial);
                            otherDevice = new DaliDevice(bus, curAddress, serialKey);
                            bus.addDevice(otherDevice);
                            Log2.debug("DALIBus: created new device " + otherDevice + " instead of updating " + device);
                            if (Log2.debugEnabled && otherDevice.getMemoryBank(0) != null) {
                                Log2.debug("DALIBus: updateIdentity: unexpected: new device has memory bank");
                            }
                            return updateIdentity(otherDevice, true, newBank, listener);
                        }
                    }
                }
            }
        } else {
            Log2.debug("DALIBus: updateIdentity unexpected null data or device");
            return device;
        }
    }

    /** Submit complete I/O request. */
    public Loader submitRequest(boolean sequential, Loader.LoadListener cb) {
        // The caller's listener is wrapped in an IoCompletionHandler bound to this bus.
        Loader req = new Loader(host.unit, new IoCompletionHandler(this, cb));
        // An empty queue makes the new request the head and schedules pollActiveRequest after a
        // delay of 0x96 (150).
        if (activeRequest == null) {
            // accepted
            activeRequest = req;
            Log2.debug("DALIBus: Add I/O request and runAsync: " + req);
            UiUtils.postDelayed(host.unit.getCasa(), this::pollActiveRequest, 0x96);

        } else {
            // not accepted, add to queue
            String s = null;
            Log2.debug("DALIBus: HEAD I/O = " + activeRequest);

            Loader nextReg = activeRequest;
            // Non-sequential requests walk to the tail: with A→B→C queued, D is appended after C
            // and logged as idx 2. Sequential requests stay at the head, giving A→D→B→C, ahead of
            // earlier queued work.
            if (!sequential) {
                s = "DALIBus: Add non-priority I/O idx ";
                int idx = 0;
                while (nextReg.next != null) {
                    idx++;
                    nextReg = nextReg.next;
                }
                s = s + idx + " = " + req;
            } else {
                s = "DALIBus: Add priority I/O " + req;
            }
            Log2.debug(s);

            // Splices req after nextReg; this works both at the tail, where next is null, and
            // right after the head.
            req.next = nextReg.next;
            nextReg.next = req;
            // No poll is scheduled for a queued request; this branch only logs.
            if (!this.ioInProgress) {
                Log2.debug("DALIBus I/O was not active - run async");
            }
        }
        return req;
    }

    /**
     * Returns false when there is no head or an abort is pending, otherwise true while the head
     * still has unprocessed items.
     */
    public boolean pollActiveRequest() {
        Loader ioReq = this.activeRequest;
        if (ioReq == null) {
            return false;
        } else if (this.abortPending) {
            UiUtils.postDelayed(this.host.unit.getCasa(), new RetryTask(this), 0x320);
            return false;
        } else {
            int index;
            // index and items are read under the items lock; index 0 means no item has been
            // processed yet, so execute is called only at that point.
            synchronized (ioReq.items) {
                index = ioReq.index;
            }
            if (index == 0) {
                ioReq.execute();
            }

            synchronized (ioReq.items) {
                return ioReq.index != ioReq.items.size();
            }
        }
    }

    /**
     * Finish (process) the active request, or remove it from the queue.
     *
     * @param ioReq
     *            the Loader to be finished or just removed.
     * @param completed
     *            {@code true} if the Loader has successfully completed or
     *            {@code false} if it must be canceled.
     */
    public final void finishRequest(Loader ioReq, boolean completed) {
        // Null is ignored, and so is a request found neither at the head nor in the queue.
        if (ioReq == null) {
            return;
        }

        // find the request
        Loader curReq = activeRequest;
        if (curReq == ioReq) {
            Log2.debug("DALIBus: finish{" + completed + "} active request " + ioReq);
            // Finishing the head while ioInProgress is still set raises abortPending, so the
            // poller backs off.
            if (ioInProgress) {
                Log2.debug("DALIBus: unexpected - active I/O in progress?");
                abortPending = true;
            }

            if (completed) {
                activeRequest.complete();
            } else {
                ioReq.cancel("finalize current request - not Success");
            }
        } else {
            // find in queue
            Loader previous = null;
            // Walks from the head to ioReq's predecessor; once it is found, curReq and previous
            // are the same node, and curReq is used below to unlink ioReq.
            while (curReq != null) {
                if (curReq.next == ioReq) {
                    previous = curReq;
                    break;
                }
                curReq = curReq.next;
            }

            if (previous == null) {
                // not queued
                return;
            }

            Log2.debug("DALIBus: cancel{" + completed + "} queued request " + ioReq);

            ioReq.cancel("finalize queued request");
            curReq.next = ioReq.next;
        }

    }

    /**
     * Ready only when the unit exists and is online, its controller is admin, and that controller
     * has no nested controller or one without a gateway.
     */
    public boolean isAdapterReady() {
        Unit unit = this.host.unit;
        return unit != null && unit.online && unit.controller != null && unit.controller.isAdmin() && (unit.controller.controller == null || unit.controller.controller.gateway == null);
    }

    /**
     * The request is queued at the tail with no completion listener, and the fixed frame built
     * around target is sent on it.
     */
    public Loader queueAddressCommand(byte target) {
        byte[] commands = new byte[]{target, 37, target, 37, -63, 1, target, -16, target, -16};
        Loader req = submitRequest(false, null);
        req.send(commands, 0, 0);
        return req;
    }

    /**
     * True if the bus itself is busy or any identified device (non-zero serial or GTIN) is busy;
     * the inner loop skips devices with neither.
     */
    public boolean isBusy() {
        if (this.busy) {
            return true;
        } else {
            Iterator<DaliDevice> iterator = this.snapshotDevices().iterator();

            DaliDevice device;
            do {
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }

                    device = iterator.next();
                } while (device.getSerial() == 0L && device.getGtin() == 0L);
            } while (!device.busy);

            return true;
        }
    }

    @Override
    public void shutdown() {
        Log2.debug("DALIBus: cancel all requests, " + this);
        if (this.activeRequest != null) {
            // The chain is copied first, so the walk does not depend on next links that
            // finishRequest rewrites while unlinking.
            ArrayList<Loader> pending = new ArrayList<Loader>();
            Loader req = this.activeRequest;

            while (req != null) {
                pending.add(req);
                req = req.next;
            }

            for (Loader pendingIo : pending) {
                this.finishRequest(pendingIo, false);
            }
        }
        // Devices are shut down from a snapshot before the map is cleared.
        for (DaliDevice dd : snapshotDevices()) {
            dd.shutdown();
        }
        this.devicesByKey.clear();
        super.shutdown();
    }

    @Override
    public String toString() {
        Unit unit = this.host.unit;
        if (unit == null) {
            return "DALIBus (detached)";
        } else {
            return String.format(Locale.US, "DALIBus @%d (%s) activeIO:%d", unit.deviceId, unit.name(), this.ioInProgress ? 1 : 0);
        }
    }

    /**
     * Every other device at the same address is marked unaddressed and offline, leaving the given
     * device as the only addressed, online one there.
     */
    public void claimAddress(DaliDevice device, int address) {
        for (DaliDevice other : snapshotDevices()) {
            if (other != device && other.address == address) {
                Log2.debug("Set NOADDR/OFFLINE: " + other);
                other.setAddressed(false);
                other.setOffline(true);
            }
        }
        device.setAddressed(true);
        device.setOffline(false);
    }

    @Override
    public JSONObject exportConfig(JSONObject obj) {

        // Values are copied because the loop removes and reinserts map entries. Identified devices
        // still under a DALI.A key move to their identity key, and the bus is set to mode true,
        // which setMode here does not pass on to devices.
        List<DaliDevice> devs = new ArrayList<>(devicesByKey.values());
        for (DaliDevice d : devs) {
            if (d.getSerial() == 0) { continue; }

            String exkey = d.key;
            if (exkey.startsWith("DALI.A")) {
                String newKey = DaliDevice.keyFor(d.getIdentity());
                Log2.debug("Move " + exkey + " -> " + newKey + " for " + d);
                devicesByKey.remove(exkey);
                d.setKey(newKey);
                devicesByKey.put(newKey, d);
                setMode(true);
            }
        }

        JSONObject obb = super.exportConfig(null);

        Set<String> keys = devicesByKey.keySet();
        for (String k : keys) {
            // Skips null, address-keyed and unidentified devices, so only identified devices are
            // written, each under its map key.
            if (k == null || k.startsWith("DALI.A")) {
                continue;
            }
            DaliDevice dd = devicesByKey.get(k);
            if (dd.getSerial() == 0 && dd.getGtin() == 0) {
                // this device has not been identified and
                // should not be stored.
                continue;
            }
            try {
                JSONObject sub = dd.exportConfig();
                obb.put(k, sub);
            } catch (JSONException e) {
                Log2.error(this + ": export: " + e, e);
            }
        }
        return obb;
    }

    @Override
    public void importConfig(JSONObject obj) {

        super.importConfig(obj);
        Log2.debug("Update from network configuration for DALI details of unit " + host.unit);

        byte[] serialBuf = UiUtils.EMPTY_BYTES;
        ArrayList<String> keys = new ArrayList<>(5);
        // Runs at most once; break acts as an early exit when the object is empty or has no names.
        for (;;) {
            int l = obj.length();
            if (l == 0) {
                break;
            }
            JSONArray names = obj.names();
            if (names == null) {
                break;
            }
            l = names.length();
            for (int i = 0; i < l; ++i) {
                // Names that are missing are skipped.
                String key = names.optString(i, null);
                if (key == null) {
                    continue;
                }
                keys.add(key);
            }
            break;
        }

        for (String key : keys) {
            // A SERIAL. key with an object value updates the matching device, or creates one at
            // address 255 under the raw key, imports into it and adds it.
            if (key.startsWith("SERIAL.") && key.length() > 7) {
                String serial = key.substring(7);
                if (serial.isEmpty()) { continue; }

                JSONObject sub = obj.optJSONObject(key);
                if (sub == null) {
                    continue;
                }

                DaliDevice dd = null;
                String devKey = DaliDevice.keyFor(serial);
                if (devKey != null) {
                    dd = devicesByKey.get(devKey);
                }

                if (dd != null) {
                    dd.importConfig(sub);
                } else {
                    Log2.debug("Init DALIDevice: from " + sub);
                    dd = new DaliDevice(this, 255, key);
                    dd.importConfig(sub);
                    addDevice(dd);
                }
            } else if (key.startsWith("DALI.A")) {

                // DALI.A keys are only logged; any other key becomes a bus property.
                Log2.debug(this + " importFrom: unexpected " + key + " = " + obj.opt(key));
            } else {
                this.putProperty(obj.opt(key), key);
            }
        }

        Log2.debug("Imported " + this);
    }

    /**
     * Returns a new mutable list of addressable devices sorted with AddressComparator rather than
     * in map order.
     */
    public List<DaliDevice> listActiveDevices() {
        final ArrayList<DaliDevice> compacted = new ArrayList<DaliDevice>();
        for (final DaliDevice dev : snapshotDevices()) {
            if (dev.isAddressable()) {
                compacted.add(dev);
            }
        }

        final DaliDevice[] items = compacted.toArray(EMPTY_DEVICES);
        // really consume as sorted by address
        Arrays.sort(items, AddressComparator.INSTANCE);
        ArrayList<DaliDevice> lst = new ArrayList<DaliDevice>(Arrays.asList(items));
        return lst;
    }

    /**
     * Returns the first addressable device at this address in HashMap iteration order, or null;
     * with duplicates the choice follows that order.
     */
    public DaliDevice findActiveDevice(int addr) {
        for (final DaliDevice candidate : snapshotDevices()) {
            if (candidate.address != addr || !candidate.isAddressable()) {
                continue;
            }
            return candidate;
        }
        return null;
    }

    /**
     * Sets the back-reference; for a SERIAL. key the entry under the device's address key is
     * removed, so the identified device takes its place. An entry with the same key is
     * overwritten.
     */
    public void addDevice(DaliDevice newDev) {
        newDev.bus = this;
        String nDK = newDev.key;
        if (nDK != null && nDK.startsWith("SERIAL.")) {

            String addkey = DaliDevice.addressKey(newDev.address);
            this.devicesByKey.remove(addkey);
        }
        this.devicesByKey.put(nDK, newDev);
    }

    public int deviceCount() {
        return this.devicesByKey.size();
    }

    /**
     * A copy, so callers can add or remove devices while iterating.
     */
    public List<DaliDevice> snapshotDevices() {
        return new ArrayList<DaliDevice>(devicesByKey.values());
    }

    /**
     * Public entry point; starts with replaced false, so a changed serial can be matched against
     * an existing device.
     */
    public static DaliDevice updateIdentity(DaliDevice device, byte[] reDeviceInfo, DeviceListener listener) {
        return updateIdentity(device, false, reDeviceInfo, listener);
    }

    /**
     * Removes by the device's current key; null is ignored.
     */
    public void removeDevice(DaliDevice device) {
        if (device == null) {
            return;
        }
        devicesByKey.remove(device.key);
    }

    /**
     * Only false is passed down to every device; true changes the bus alone.
     */
    @Override
    public void setMode(boolean dataMode) {
        super.setMode(dataMode);
        if (dataMode) {
            return;
        }
        for (DaliDevice dd : snapshotDevices()) {
            dd.setMode(dataMode);
        }
    }

    /**
     * Identified devices only: non-zero serial and a memory bank present.
     */
    public List<DaliDevice> findPresentDevices() {
        final ArrayList<DaliDevice> res = new ArrayList<DaliDevice>();
        for (final DaliDevice dd : this.snapshotDevices()) {
            if (dd.getSerial() == 0 || dd.hasMemoryBank() == false) {
                continue;
            }
            res.add(dd);
        }
        return res;
    }
}
