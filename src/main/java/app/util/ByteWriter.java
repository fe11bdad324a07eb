package app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds a byte packet in memory. Numbers are written most significant byte first, as
 * DataOutputStream does; the buffer grows as needed.
 */
public class ByteWriter extends DataOutputStream {

    /**
     * @param capacity initial buffer size
     */
    public ByteWriter(int capacity) {
        super(new Buffer(capacity));
    }

    /**
     * @return the buffer itself, not a copy, so changes to it are sent; valid up to
     *     {@link #size()}
     */
    public byte[] getBuffer() {
        return ((Buffer) out).array();
    }

    /** @return a copy of the bytes written so far */
    public byte[] toByteArray() {
        return ((Buffer) out).toByteArray();
    }

    /** Drops everything written, keeping the buffer. */
    public void reset() {
        ((Buffer) out).reset();
        written = 0;
    }

    /** Overwrites one byte already written. */
    public void setByte(int value, int position) {
        getBuffer()[position] = (byte) value;
    }

    /** Overwrites the four bytes already written at position with value. */
    public void writeIntAt(int value, int position) {
        byte[] buffer = getBuffer();
        buffer[position] = (byte) (value >>> 24);
        buffer[position + 1] = (byte) (value >>> 16);
        buffer[position + 2] = (byte) (value >>> 8);
        buffer[position + 3] = (byte) value;
    }

    /** Writes the low 24 bits in three bytes; the caller writes the top byte where it is needed. */
    public void writeCompactInt(int value) throws IOException {
        writeByte(value >>> 16);
        writeByte(value >>> 8);
        writeByte(value);
    }

    /**
     * Writes a number in as many bytes as it needs: 7 bits per byte, lowest bits first, the top
     * bit set on every byte but the last (ByteReader.readNumber reads it back). 300 gives AC 02.
     */
    public void writeNumber(int value) throws IOException {
        int rest = value;
        while ((rest & ~0x7f) != 0) {
            writeByte((rest & 0x7f) | 0x80);
            rest >>>= 7;
        }
        writeByte(rest);
    }

    /** @return SHA-256 of the bytes written so far */
    public byte[] digest() throws NoSuchAlgorithmException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(getBuffer(), 0, size());
        return sha.digest();
    }

    /** The output stream behind the writer, with its array reachable. */
    public static final class Buffer extends ByteArrayOutputStream {
        public Buffer(int capacity) {
            super(capacity);
        }

        public byte[] array() {
            return buf;
        }
    }
}
