package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.UiUtils;

/**
 * Parses the energy block of a Philips SR driver: memory bank 0x44 read from offset 4, 19 bytes,
 * most significant byte first. An all-ones field means no data and is left out.
 * <pre>
 *  0..3   energy_total    u32  Wh
 *  4..7   energy_rst      u32  mWh since the last reset (kept in Wh)
 *  8..9   output_power    u16  0.1 W
 * 10..11  input_voltage   u16  0.1 V
 * 12..13  input_current   u16  mA (kept in A)
 * 14..15  system_starts   u16
 * 16..18  operating_time  u24  hours (kept in seconds)
 * </pre>
 */
public final class SrEnergyReadHandler implements Loader.LoadListener {
    public static final int BANK = 0x44;
    public static final int OFFSET = 4;
    public static final int LENGTH = 19;

    public final PhilipsSrReader reader;

    public SrEnergyReadHandler(PhilipsSrReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onLoaded(Loader l) {
        PhilipsSrReader r = this.reader;
        byte[] data = l.getData();
        Log2.debug("SR energy data: " + UiUtils.toHex(data));
        if (data == null || data.length < LENGTH) {
            DeviceListener listener = r.listener;
            if (listener != null) {
                listener.onDeviceText(r.device, "SR_Energy", "n/a", "SR Energy Counters");
            }
            return;
        }
        long v = UiUtils.readUnsigned(data, 0, 4);
        if (v != 0xFFFFFFFFL) {
            r.putValue("energy_total", (double) v, null);
        }
        v = UiUtils.readUnsigned(data, 4, 4);
        if (v != 0xFFFFFFFFL) {
            r.putValue("energy_rst", v / 1000.0, null);
        }
        v = UiUtils.readUnsigned(data, 8, 2);
        if (v != 0xFFFFL) {
            r.putValue("output_power", v / 10.0, null);
        }
        v = UiUtils.readUnsigned(data, 10, 2);
        if (v != 0xFFFFL) {
            r.putValue("input_voltage", v / 10.0, null);
        }
        v = UiUtils.readUnsigned(data, 12, 2);
        if (v != 0xFFFFL) {
            r.putValue("input_current", v / 1000.0, null);
        }
        v = UiUtils.readUnsigned(data, 14, 2);
        if (v != 0xFFFFL) {
            r.putValue("system_starts", v, null);
        }
        v = UiUtils.readUnsigned(data, 16, 3);
        if (v != 0xFFFFFFL) {
            r.putValue("operating_time", v * 3600L, null);
        }
        l.close();
        l.flush();
    }
}
