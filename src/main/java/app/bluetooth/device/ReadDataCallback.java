/*
 * Decodes one read reply into a Loader's data and status streams. The reply holds 16-bit
 * little-endian entries after its first two bytes, and the first offset entries are skipped.
 * Values up to 255 become data bytes with error 1; larger values become 0 with an error code that
 * is also OR-ed into loader.status.
 */
package app.bluetooth.device;

import app.control.Unit;

import app.bluetooth.device.g2.DimmerType;

import app.util.Log2;

import app.util.mapper.ParameterKindMapper;

import java.io.IOException;

public final class ReadDataCallback implements ReadResultCallback {
    public final Loader reader;
    public final int offset;
    public final int count;

    @Override
    public final void onResult(Unit unit, DimmerType dimmerType, byte[] data) {
        Loader loader = this.reader;
        int offset = this.offset;
        int count = this.count;
        // Counts the whole entries after the skipped ones; for example, 12 bytes with offset 1
        // gives (12 - 2 - 2) / 2 = 4, and Math.max keeps short replies at 0.
        int actual_size = Math.max(0, (data.length - offset * 2 - 2) / 2);
        byte[] values = new byte[actual_size];
        byte[] status = new byte[actual_size];
        int in_offset = offset * 2 + 2;
        int out_offset = 0;
        while (in_offset + 1 < data.length) {
            int value = (data[in_offset + 1] & 0xFF) << 8 | (data[in_offset] & 0xFF);
            int error = 1;

            // eof indication
            if (value == 256 && loader.reading && loader.dataStream.size() == 0 && out_offset == 1) {
                // This case stores 0 with error 2 but leaves loader.status untouched.
                error = 2;
                value = 0;
            }

            if (value <= 255) {
                values[out_offset] = (byte) value;
            } else {
                Log2.debug(loader + " Read err: " + value + " at " + (loader.dataStream.size() + out_offset));
                values[out_offset] = 0;
                // 256, 257 and any other value above 255 map to error 2, 3 and 4 before
                // ParameterKindMapper.ordinal converts them.
                if (value == 256) {
                    error = 2;
                } else if (value == 257) {
                    error = 3;
                } else {
                    error = 4;
                }
                loader.status |= ParameterKindMapper.ordinal(error);
            }

            status[out_offset] = (byte) ParameterKindMapper.ordinal(error);

            in_offset += 2;
            out_offset++;
        }

        try {
            // Only out_offset entries are appended, the same number the loop filled.
            loader.dataStream.write(values, 0, out_offset);
            loader.statusStream.write(status, 0, out_offset);
        } catch (IOException ignored) {
        }

        // A reply with a different entry count than requested is still stored but flagged by
        // OR-ing 4 into loader.status.
        if (count != out_offset) {
            Log2.debug(loader + " cb_collect_data: read returned different number of bytes: " + out_offset + "/" + count);
            loader.status |= 4;
        }
    }

    public ReadDataCallback(Loader loader, int offset, int count) {
        this.reader = loader;
        this.offset = offset;
        this.count = count;
    }
}
