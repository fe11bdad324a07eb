package app.dali.device;

import app.control.BaseBus;
import app.control.Unit;
import app.core.dali.device.PendingRequest;
import app.util.UiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DALI control gear on the bus of a DALI unit. It is kept in the bus under its key:
 * "DALI.A&lt;address&gt;" until its serial is known, then "SERIAL.&lt;serial&gt;". Its memory banks are
 * kept as hex text under "MB&lt;bank&gt;"; bank 0 holds the GTIN (6 bytes at 3), the firmware version
 * (9, 10), the serial (8 bytes at 11) and the hardware version (19, 20), most significant byte
 * first. The status is the answer to QUERY STATUS (one byte, null without an answer), the groups
 * the 16 group bits (-1 while unknown). Device types are those the gear answered to ("1", "6",
 * "8", "50", "51", "52") and the vendor kinds ("SR", "DEXAL"); the default type counts only while
 * none is known.
 */
public class DaliDevice extends BaseBus {
    public DaliBus bus;
    /** Short address 0-63; 255 while the device has none or it is not known. */
    public int address;
    public String key;
    /** The device's requests on the bus. */
    public final PendingRequest loader;
    /** The unit of the bus this device is found on. */
    public Unit unit;
    public String model;
    /** Answer to QUERY STATUS, null when the device did not answer. */
    public byte[] status;
    /** Memory bank 0 when it holds at least the version bytes, otherwise null. */
    public byte[] info;
    public int groups = -1;
    public boolean addressed;
    public boolean memoryReadable = true;
    public boolean memoryEmpty;
    public final Set<String> types = new LinkedHashSet<>();
    public String defaultType;

    public DaliDevice(DaliBus bus, int address, String key) {
        super("DALIDevice");
        this.bus = bus;
        this.address = address;
        this.key = key != null ? key : addressKey(address);
        this.loader = new PendingRequest(this);
        if (bus != null) {
            this.registry = bus.host;
            this.unit = bus.host != null ? bus.host.unit : null;
        }
    }

    // ----- Keys -----

    /** Key of a device without a known serial. */
    public static String addressKey(int address) {
        return "DALI.A" + address;
    }

    public static String keyFor(int address) {
        return addressKey(address);
    }

    /** Key of a device by its serial; null for no serial. */
    public static String keyFor(Long serial) {
        return serial == null || serial == 0L ? null : keyFor(Long.toUnsignedString(serial));
    }

    public static String keyFor(String serial) {
        return serial == null || serial.isEmpty() ? null : "SERIAL." + serial;
    }

    /** Attribute key of memory bank data, e.g. "MB205". */
    public static String headerFor(int bank) {
        return "MB" + bank;
    }

    public static String formatSerial(long serial) {
        return serial == 0L ? "-" : Long.toUnsignedString(serial);
    }

    /** The serial key once the serial is known, else the address key. */
    public String computeKey() {
        long serial = getSerial();
        return serial != 0L ? keyFor(serial) : addressKey(address);
    }

    public void setKey(String key) {
        this.key = key;
    }

    // ----- Identity -----

    public long getSerial() {
        byte[] bank = getMemoryBank(0);
        if (bank != null && bank.length >= 19) {
            return UiUtils.readUnsigned(bank, 11, 8);
        }
        if (key != null && key.startsWith("SERIAL.")) {
            try {
                return Long.parseUnsignedLong(key.substring(7));
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public long getSerialNumber() {
        return getSerial();
    }

    public Long getIdentity() {
        return getSerial();
    }

    public long getGtin() {
        byte[] bank = getMemoryBank(0);
        return bank != null && bank.length >= 9 ? UiUtils.readUnsigned(bank, 3, 6) : 0L;
    }

    public void setModel(String model) {
        this.model = model;
        put(model, "model");
    }

    public void setModelName(String model) {
        setModel(model);
    }

    // ----- Memory banks -----

    /** The stored bank, null when it was not read. */
    public byte[] getMemoryBank(int bank) {
        Object value = getValue(headerFor(bank));
        return value instanceof String ? UiUtils.fromHex((String) value) : null;
    }

    public byte[] readBytes(int bank) {
        return getMemoryBank(bank);
    }

    public void setMemoryBank(int bank, byte[] data) {
        if (bank == 0) {
            info = data != null && data.length >= 21 ? data : null;
            if (data != null && data.length > 3) {
                memoryReadable = true;
                memoryEmpty = false;
            }
        }
        put(data, headerFor(bank));
    }

    public void writeBank(int bank, byte[] data) {
        setMemoryBank(bank, data);
    }

    /** Keeps a bank read for a page that listens to the scan. */
    public void handleMemory(int bank, byte[] data) {
        setMemoryBank(bank, data);
    }

    public void onReadFailed(int bank, byte[] data) {
        setMemoryBank(bank, data);
    }

    /** Bank 0 is stored and the device did not report it empty. */
    public boolean hasMemoryBank() {
        return !memoryEmpty && getMemoryBank(0) != null;
    }

    public void setMemoryReadable(boolean readable) {
        memoryReadable = readable;
    }

    public void setMemoryEmpty(boolean empty) {
        memoryEmpty = empty;
    }

    /** The identity read from the device (bank 0), null before it is read. */
    public byte[] getReadState() {
        return getMemoryBank(0);
    }

    // ----- Device types -----

    public boolean hasType(String type) {
        synchronized (types) {
            return types.contains(type) || types.isEmpty() && type != null && type.equals(defaultType);
        }
    }

    public boolean matchesModel(String type) {
        return hasType(type);
    }

    public void addType(String type) {
        synchronized (types) {
            if (type != null && types.add(type)) {
                setMode(true);
            }
        }
    }

    public void removeType(String type) {
        synchronized (types) {
            if (types.remove(type)) {
                setMode(true);
            }
        }
    }

    /**
     * Adds the types of a list such as "DT6 DT8" or "SR".
     *
     * @return true when a type was added
     */
    public boolean setDeviceType(String list) {
        boolean added = false;
        if (list != null) {
            for (String part : list.split("[,\\s]+")) {
                String type = part.startsWith("DT") ? part.substring(2) : part;
                if (!type.isEmpty()) {
                    synchronized (types) {
                        added |= types.add(type);
                    }
                }
            }
        }
        if (added) {
            setMode(true);
        }
        return added;
    }

    /**
     * The type counted while no other is known.
     *
     * @return true when it changed
     */
    public boolean setDefaultType(String type) {
        if (type == null || type.equals(defaultType)) {
            return false;
        }
        defaultType = type;
        setMode(true);
        return true;
    }

    /** The known types, e.g. "6,8,51"; the default type when none is known. */
    public String getDeviceType() {
        synchronized (types) {
            return types.isEmpty() ? defaultType : String.join(",", types);
        }
    }

    public String getType() {
        return getDeviceType();
    }

    /** A reader for the device's vendor kind. */
    public DataSink createReader() {
        return hasType("SR") ? new PhilipsSrReader(this) : new Dali2DeviceReader(this);
    }

    // ----- Address and status -----

    public void setAddress(int address) {
        this.address = address;
    }

    public void setAddressed(boolean addressed) {
        this.addressed = addressed;
    }

    public boolean isAddressed() {
        return addressed;
    }

    /** Found at a short address on the bus. */
    public boolean isPresent() {
        return addressed && address >= 0 && address <= 63;
    }

    public boolean isAddressable() {
        return isPresent();
    }

    public boolean isValid() {
        return isPresent();
    }

    /** The device did not answer at its address. */
    public boolean isMissing() {
        return isOffline();
    }

    public void setStatus(byte[] status) {
        this.status = status;
        putProperty(status != null ? UiUtils.toHex(status) : null, "status");
    }

    /** The status byte 0-255, -1 without an answer. */
    public int getStatus() {
        return status != null && status.length >= 1 ? status[0] & 0xFF : -1;
    }

    public int getStatusCode() {
        return getStatus();
    }

    public Integer getStatusValue() {
        return status != null ? getStatus() : null;
    }

    /** The status bits of QUERY STATUS by name, e.g. "0x04: lamp on"; "N/A" without an answer. */
    public static String statusText(int status) {
        if (status < 0) {
            return "N/A";
        }
        String[] names = {"gear failure", "lamp failure", "lamp on", "limit error", "fading", "reset state",
                "no short address", "power cycle"};
        List<String> set = new ArrayList<>();
        for (int bit = 0; bit < 8; bit++) {
            if ((status & (1 << bit)) != 0) {
                set.add(names[bit]);
            }
        }
        return String.format(Locale.US, "0x%02X: %s", status, set.isEmpty() ? "OK" : String.join(", ", set));
    }

    public void setGroups(int groups) {
        this.groups = groups;
        putProperty(groups, "groups");
    }

    public int getGroups() {
        return groups;
    }

    public int getGroupMask() {
        return groups;
    }

    /** The groups as numbers, e.g. "0,2"; "?" while unknown. */
    public String getGroupNames() {
        if (groups < 0) {
            return "?";
        }
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < 16; g++) {
            if ((groups & (1 << g)) != 0) {
                sb.append(sb.length() > 0 ? "," : "").append(g);
            }
        }
        return sb.length() > 0 ? sb.toString() : "-";
    }

    // ----- Texts -----

    /** "A5", or "N/A" without a short address. */
    public String getAddressText() {
        return address >= 0 && address <= 63 ? "A" + address : "N/A";
    }

    public String getName() {
        return getAddressText();
    }

    public String getModelText() {
        return model != null && !model.isEmpty() ? model : "-";
    }

    public String getLabel() {
        return getAddressText() + " " + getModelText();
    }

    /** Serial and model, for the list of known devices. */
    public String describe() {
        return "SN " + formatSerial(getSerial()) + ", " + getModelText();
    }

    /** The device's key in the bus, which also keys its row. */
    public String getBusKey() {
        return key;
    }

    // ----- Unit -----

    public Unit getUnit() {
        if (unit != null) {
            return unit;
        }
        return bus != null && bus.host != null ? bus.host.unit : null;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    // ----- Storing -----

    @Override
    public void setMode(boolean changed) {
        super.setMode(changed);
        if (changed && bus != null) {
            bus.setMode(true);
        }
    }

    /**
     * The values with the address, model, groups and types ("types" as an array).
     */
    public JSONObject exportConfig() throws JSONException {
        JSONObject json = super.exportConfig(null);
        json.put("address", address);
        json.put("groups", groups);
        if (model != null) {
            json.put("model", model);
        }
        JSONArray list = new JSONArray();
        synchronized (types) {
            for (String type : types) {
                list.put(type);
            }
        }
        json.put("types", list);
        if (defaultType != null) {
            json.put("default_type", defaultType);
        }
        return json;
    }

    @Override
    public void importConfig(JSONObject obj) {
        super.importConfig(obj);
        if (obj == null) {
            return;
        }
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            if ("address".equals(name)) {
                address = obj.optInt(name, 255);
            } else if ("groups".equals(name)) {
                groups = obj.optInt(name, -1);
            } else if ("model".equals(name)) {
                model = obj.optString(name, null);
                putProperty(model, name);
            } else if ("types".equals(name)) {
                JSONArray list = obj.optJSONArray(name);
                synchronized (types) {
                    types.clear();
                    for (int i = 0; list != null && i < list.length(); i++) {
                        types.add(list.optString(i));
                    }
                }
            } else if ("default_type".equals(name)) {
                defaultType = obj.optString(name, null);
            } else {
                putProperty(obj.opt(name), name);
            }
        }
        byte[] bank = getMemoryBank(0);
        info = bank != null && bank.length >= 21 ? bank : null;
    }

    @Override
    public void shutdown() {
        loader.close();
        super.shutdown();
    }

    public void release() {
        shutdown();
    }

    @Override
    public String toString() {
        return "DALIDevice " + getAddressText() + " (" + key + ")";
    }
}
