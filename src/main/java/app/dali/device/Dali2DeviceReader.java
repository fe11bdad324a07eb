/*
 * Reads energy counters, gear details and lamp details from a DALI-2 device by queueing requests
 * and result listeners on loaders, and turns memory bank bytes into named values through putValue.
 * The parse helpers take an offset that is the absolute address of data[0]. A field is stored only
 * when its whole address range lies inside the bytes given, so they work on a partial or a full
 * copy of the bank.
 */
package app.dali.device;

import app.bluetooth.device.DaliReadDone;
import app.bluetooth.device.Loader;
import app.control.ParameterNames;
import app.util.Log2;
import app.util.UiUtils;
import app.util.ErrorLog;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Dali2DeviceReader extends DataSink {

    public Dali2DeviceReader(DaliDevice device) {
        super(device);
    }

    @Override
    public void readEnergyCounters(final Runnable onReadComplete) {
        Log2.debug("DALI2DeviceReader: readEnergyCounters");
        Loader l = newLoader();
        int address = device.address;
        // Three counter reads follow the step listener, one for each command from 0xCA to 0xCC,
        // each storing its total and power under its own key pair.
        l.addListener(new EnergyCountersReadStep(address));
        readCounter(address, 0xCA, "energy_total", "output_power");
        readCounter(address, 0xCB, "apparent_energy", "apparent_power");
        readCounter(address, 0xCC, "loadside_energy", "laodside_power");
        finish(l, onReadComplete);
        done = true;
    }

    @Override
    public void readGearDetails(final Runnable onReadComplete) {
        Log2.debug("DALI2DeviceReader: readGearDetails");
        Loader l = device.loader.startRead(false, null);
        int address = device.address;
        l.addListener(new GearDetailsReadStep(address));
        // A cached bank copy is reused only when it holds at least 120 bytes, its first byte is at
        // least 0x3C and the two bytes at index 17 read as 3. Any other case, including no copy,
        // sends a fresh 120-byte read that GearDetailsFallback handles.
        byte[] data2 = device.readBytes(1);
        if (data2 == null || data2.length < 120 || data2[0] < 0x3C || UiUtils.readUnsigned(data2, 17, 2) != 3) {
            l.sendThen(address, 1, 0, 120, new GearDetailsFallback(this));
        } else {
            l.addListener(new GearDetailsCachedStep(this, address, data2));
        }
        // This read of command 0xCD is queued after either branch, so diagnostics are requested
        // whether or not the cache was used.
        l.sendThen(address, 0xCD, 0, 29, new DiagnosticsCallback(this));
        finish(l, onReadComplete);
    }

    @Override
    public void readLampDetails(Runnable onReadComplete) {
        Log2.debug("DALI2DeviceReader: readLampDetails");
        Loader l = device.loader.startRead(false, null);
        int address = device.address;
        l.addListener(new LampDetailsReadStep(address));
        l.sendThen(address, 0xCE, 0, 33, new LampDiagnosticsReader(this));
        finish(l, onReadComplete);
    }

    /**
     * The request and the DaliReadDone listener get the same command, 4 and 12, so the completion
     * step matches what was sent; CountersCallback then stores the result under totalKey and
     * powerKey.
     */
    public final void readCounter(int address, int command, String totalKey, String powerKey) {
        Loader l = newLoader();
        int length = 12;
        int byteCount = 4;
        CountersCallback callback = new CountersCallback(this, totalKey, powerKey);
        l.send(address, command, byteCount, length);
        l.addListener(new DaliReadDone(command, byteCount, length, callback));
    }

    /**
     * @param data   memory bank 1 contents
     * @param offset address of the byte that is in data[0]
     */
    public void parseDeviceInfo(byte[] data, int offset) {
        if (data == null || data.length == 0) {
            return;
        }
        // last is the absolute address of the final byte. With offset 0 and 120 bytes it is 119,
        // so every field below is in range; with offset 30 the GTIN and serial blocks are skipped.
        final int last = data.length + offset - 1;

        // Set up string fields, parsing as necessary.
        if (offset <= 3 && last >= 8) {
            // Six bytes at addresses 3 to 8; zero and the all-ones value 2^48 − 1 are treated as
            // unset.
            long l = UiUtils.readUnsigned(data, 3 - offset, 6);
            if (l != 0 && l < 281474976710655L) {
                putValue("OEM_GTIN", UiUtils.formatGtin(l), null);
                Map<String, String> detail = DeviceIdentity.lookup(l);
                putValue("OEM", detail.get("ODM"), null);
            }
        }
        if (offset <= 9 && last >= 16) {
            // Eight bytes at addresses 9 to 16; 0 and -1, the all-ones pattern, are treated as
            // unset.
            long l = UiUtils.readUnsigned(data, 9 - offset, 8);
            if (l != 0 && l != -1) {
                putValue("OEM_serial", DaliDevice.formatSerial(l), null);
            }
        }
        // stop here unless the byte at address 18 is 3
        if (offset <= 17 && last >= 18 && data[18 - offset] != 3) {
            return;
        }

        if (offset <= 60 && last >= 60) {
            String modelSummary = "";
            int of = 60 - offset;
            if (of < 0 || of >= data.length) {
            } else {
                // The text starts at address 60, runs at most 60 bytes and stops at the first byte
                // below 32. Because bytes are signed, any byte of 0x80 or above also ends it.
                int len = Math.min(60, data.length - of);
                int newLen = 0;
                for (; newLen < len; newLen++) {
                    int at = of + newLen;
                    byte b = data[at];
                    if (b < 32) {
                        break;
                    }
                }
                if (newLen == 0) {
                } else {
                    modelSummary = new String(data, of, newLen, StandardCharsets.US_ASCII);
                }
            }
            String oldModelSummary = device.model;
            // An empty result never replaces a known model name, but a non-empty one always does.
            if (oldModelSummary == null || oldModelSummary.isEmpty() || !modelSummary.isEmpty()) {
                device.setModelName(modelSummary);
                DeviceListener l2 = listener;
                if (l2 != null) {
                    l2.onDeviceValue(device, "model", modelSummary);
                }
            }
        }
        if (offset <= 19 && last >= 20) {
            // manufacture date.
            int yyyy = (int) (data[19 - offset] & 0xFF);
            int ww = (int) (data[20 - offset] & 0xFF);
            // A year byte over 100 or a week byte over 53 becomes 0, and a zero part adds nothing.
            // The value is therefore 2000 plus the year byte followed by the week part, or it is
            // empty.
            if (yyyy > 100) {
                yyyy = 0;
            }
            if (ww > 53) {
                ww = 0;
            }
            putValue("manufacture_date", (yyyy > 0 ? String.valueOf(ErrorLog.newBuilder("").append(2000 + yyyy)) : "") + (ww > 0 ? ErrorLog.concat(":", ww) : ""), null);
        }
        // maxSupported is an exclusive bound: CRI accepts 0 to 100 (0x65 is 101), CCT accepts up
        // to 17000, and all-ones values are rejected for the power and light output fields.
        parseField(data, offset, 21, 2, "nominal_input_power", 0xFFFFL);
        parseField(data, offset, 23, 2, "min_dim_power", 0xFFFFL);
        parseField(data, offset, 29, 3, "nominal_light_output", 0xFFFFFFL);
        parseField(data, offset, 32, 1, "CRI", 0x65L);
        parseField(data, offset, 33, 2, "CCT", 17000L + 1L); // offset 33
    }

    /**
     * offset is the address at data[0]
     * */
    public void parseField(byte[] data, int offset, int off2, int len, String targetKey, long maxSupported) {
        // off2 is the field's absolute address, so a field that starts before data[0] is skipped.
        // A value at or above maxSupported is not stored.
        if (off2 >= offset) {
            int off = off2 - offset;
            if (off + len < data.length) {
                long l = UiUtils.readUnsigned(data, off, len);
                if (l < maxSupported) {
                    putValue(targetKey, l, null);
                }
            }
        }
    }

    /**
     * Each of lampCount entries is two bytes from absolute address off2: a status byte, then a
     * count byte. For example, off2 40 puts lamp 1 at addresses 42 and 43, and a status of 1 there
     * sets bit 1, making the flag 2.
     */
    public final void parseLampStatus(boolean lamp, int offset, final int last, final int off2, final int lampCount, byte[] bytes1) {
        int lampFailFlag = 0;
        int failCount = 0;

        for (int i = 0; i < lampCount; i++) {
            int byteOffset = off2 + i * 2;
            if (offset <= byteOffset && last >= 1 + byteOffset) {
                int of = byteOffset - offset;
                int status = bytes1[of] & 0xFF;
                int failCountNow = bytes1[of + 1] & 0xFF;
                if (status == 1) {
                    int bitMask = 1 << i;
                    lampFailFlag |= bitMask;
                }
                // Statuses above 1 are not stored, and counts of 0xFE or 0xFF are neither stored
                // nor summed. The flag and total are still written, as 0 when no entry counted.
                if (status <= 1) {
                    putValue(lamp ? ParameterNames.lampKey(i, false) : ParameterNames.failureKey(i, false), status, null);
                }
                if (failCountNow < 0xFE) {
                    failCount += failCountNow;
                    putValue(lamp ? ParameterNames.lampKey(i, true) : ParameterNames.failureKey(i, true), failCountNow, null);
                }
            }
        }
        putValue(lamp ? "lamp_fail_status" : "failure_status", lampFailFlag, null);
        putValue(lamp ? "lamp_fail_count" : "failure_count", failCount, null);
    }
}
