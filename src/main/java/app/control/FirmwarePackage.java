/*
 * Parses a firmware image into header fields, a list of blocks and, for one format, a signature,
 * and derives a display name from the header flags. The constructor reads a format word and a
 * stored checksum, checksums everything after them, and splits blocks only when the two match. The
 * format value then selects either legacy blocks, rebuilt by readLegacyBlock with their own
 * checksum, or fixed-header blocks followed by a signature. Read errors are logged instead of
 * thrown, so a failed parse can leave passed false and fields such as blocks or signature unset.
 */
package app.control;

import veldenia.ambi.ui.Casa;
import veldenia.sylvania.R;

import app.util.ByteReader;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FirmwarePackage {

    public int format;
    public short version;
    public short device;
    public short board;
    public short flags;
    public boolean passed;
    public short blockCount;
    public byte[] signature;
    public ArrayList<byte[]> blocks;

    public FirmwarePackage(byte[] data) {
        long time = System.currentTimeMillis();

        ByteReader packet = new ByteReader(data);

        try {
            format = packet.readInt();
            int c1 = packet.readInt();
            // The checksum covers every byte after the stored checksum, including the header
            // fields read next, using the current position and the remaining length.
            int c2 = UiUtils.checksum(0, packet.getBytes(), packet.position(), packet.available());
            version = (short)packet.readUnsignedShort();
            device = (short)packet.readUnsignedShort();
            board = (short)packet.readUnsignedShort();
            flags = (short)packet.readUnsignedShort();
            blockCount = (short)packet.readUnsignedShort();
            blocks = new ArrayList<>();
            // On a mismatch passed stays false and no blocks are read.
            passed = c1 == c2;

            if (passed) {
                if (format == -900071423) {
                    int blockIndex = 0;

                    // Legacy blocks are read until at most 8 bytes remain, the size of one block's
                    // type and length words; blockCount is not consulted here.
                    while (packet.available() > 8) {
                        blocks.add(readLegacyBlock(packet, blockIndex));
                        blockIndex++;
                    }
                }
                else if (format == -900071422) {
                    for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
                        ByteWriter output = new ByteWriter(256);

                        try {
                            // Each block is a 16-byte header whose byte at offset 14 gives the
                            // payload length (0 to 255); for example, a header byte of 0x40 copies
                            // 64 more bytes.
                            packet.copyTo(output, 16);
                            packet.copyTo(output, output.getBuffer()[14] & 0xff);
                        } catch (Exception ex) {
                            Log2.error("consumeBlockFrom " + ex, ex);
                        }

                        // A block whose copy failed is still added, holding whatever bytes were
                        // copied.
                        blocks.add(output.toByteArray());
                    }

                    try {
                        // A 2-byte field is read and discarded before the 64-byte signature.
                        packet.readUnsignedShort();
                        signature = packet.readBytes(64);
                    } catch (IOException ex) {
                        Log2.error(this + " readAddonVersion failed " + ex, ex);
                    }
                } else {
                    // Any other format value counts as a failed check even though the checksums
                    // matched.
                    passed = false;
                }
            }

            Log2.info(String.format(Locale.US, "Firmware: format=%08x length=%d, version=%x, flags=%x, device=%x, board=%x, blockCount=%d, passed=%b, crc1=%x, crc2=%x, signature=%s",
                    format, data.length, version, flags, device, board, blockCount, passed, c1, c2, UiUtils.toHex(signature)));
        } catch (IOException ex) {
            Log2.error("FirmwarePackage failed " + ex, ex);
        }
    }

    /**
     * Rebuilds one legacy block as a 16-byte header (checksum slot, block index, type, length)
     * followed by length payload bytes, then fills the slot with the checksum of everything after
     * it, low byte first.
     */
    public static byte[] readLegacyBlock(ByteReader packet, int blockIndex) {
        ByteWriter output = new ByteWriter(256);

        try {
            int blockType = packet.readInt();
            int blockLength = packet.readInt();
            output.reset();
            output.writeInt(0);
            output.writeInt(blockIndex);
            output.writeInt(blockType);
            output.writeInt(blockLength);
            packet.copyTo(output, blockLength);
        } catch (IOException ex) {
            Log2.error("consumeLegacyBlockFrom " + ex, ex);
        }

        // The checksum starts at offset 4, so it covers the index, type, length and payload but
        // not the slot it is stored in.
        int crc = UiUtils.checksum(0, output.getBuffer(), 4, output.size() - 4);
        byte[] icrc = new byte[4];
        icrc[0] = (byte) (crc & 0xFF);
        icrc[1] = (byte) (crc >> 8 & 0xFF);
        icrc[2] = (byte) (crc >> 16 & 0xFF);
        icrc[3] = (byte) (crc >> 24 & 0xFF);

        byte[] sbuf = output.getBuffer();
        if (sbuf != null) {
            System.arraycopy(icrc, 0, sbuf, 0, 4);
        }

        return output.toByteArray();
    }

    /**
     * Flag bit 0x02 takes precedence and yields the profile string with the decimal device number,
     * for example device 5 gives profile/5. Otherwise bit 0x10 selects addon, then bit 0x08
     * vendor, and failing both, bit 0x04 chooses between the regular and extended grade, each
     * followed by the formatted version.
     */
    public String getDisplayName(Casa casa) {
        int nameId;

        if ((flags & 0x02) != 0) {
            String name = UiUtils.getString(casa, R.string.devices_firmwareProfile);

            return name + "/" + device;
        }

        if ((flags & 0x10) != 0) {
            nameId = R.string.devices_firmwareAddon;
        } else if ((flags & 0x08) != 0) {
            nameId = R.string.devices_firmwareVendor;
        } else {
            FirmwareGrade grade = FirmwareGrade.fromValue((flags & 0x04) >> 2);
            nameId = (grade == FirmwareGrade.FirmwareGradeRegular) ? R.string.devices_firmwareRegular : R.string.devices_firmwareExtended;
        }

        String prefix = UiUtils.getString(casa, nameId);

        return String.format(Locale.US, "%s/%s", prefix, UiUtils.formatVersion(version));
    }
}
