package app.util;

import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a byte packet from the start. Numbers are read most significant byte first, as
 * ByteWriter writes them; reading past the end throws EOFException.
 */
public class ByteReader {

    public final byte[] data;
    public int position;
    public int markPosition;

    public ByteReader(byte[] data) {
        this.data = data != null ? data : new byte[0];
    }

    /** @return the whole packet, not a copy, so changes to it are kept */
    public byte[] getBytes() {
        return data;
    }

    public int size() {
        return data.length;
    }

    public int position() {
        return position;
    }

    public int available() {
        return data.length - position;
    }

    public byte readByte() throws IOException {
        need(1);
        return data[position++];
    }

    public int readUnsignedShort() throws IOException {
        need(2);
        int value = (data[position] & 0xff) << 8 | (data[position + 1] & 0xff);
        position += 2;
        return value;
    }

    public int readInt() throws IOException {
        need(4);
        int value = (data[position] & 0xff) << 24 | (data[position + 1] & 0xff) << 16
                | (data[position + 2] & 0xff) << 8 | (data[position + 3] & 0xff);
        position += 4;
        return value;
    }

    /**
     * Reads a number written by ByteWriter.writeNumber: 7 bits per byte, lowest first, while the
     * top bit is set.
     */
    public int readNumber() throws IOException {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = readByte() & 0xff;
            value |= (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0 && shift < 35);
        return value;
    }

    public byte[] readBytes(int count) throws IOException {
        need(count);
        byte[] bytes = new byte[count];
        System.arraycopy(data, position, bytes, 0, count);
        position += count;
        return bytes;
    }

    /** @return all bytes left */
    public byte[] readBytes() throws IOException {
        return readBytes(available());
    }

    public void readFully(byte[] bytes) throws IOException {
        need(bytes.length);
        System.arraycopy(data, position, bytes, 0, bytes.length);
        position += bytes.length;
    }

    /** Moves on by count bytes, or to the end when fewer are left. */
    public void skip(int count) throws IOException {
        position += Math.max(0, Math.min(count, available()));
    }

    /** Remembers the position for {@link #reset()}; the limit is not used. */
    public void mark(int readLimit) {
        markPosition = position;
    }

    public void reset() {
        position = markPosition;
    }

    /** Copies the next count bytes to output. */
    public void copyTo(ByteWriter output, int count) throws IOException {
        need(count);
        output.write(data, position, count);
        position += count;
    }

    public void need(int count) throws EOFException {
        if (count < 0 || count > available()) {
            throw new EOFException("need " + count + " bytes at " + position + " of " + data.length);
        }
    }
}
