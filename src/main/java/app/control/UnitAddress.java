package app.control;

import app.util.UiUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * The six-byte address of a unit (its Bluetooth MAC), stored as "address" in the network file as
 * twelve hex digits.
 */
public final class UnitAddress implements Comparable<UnitAddress> {
    public static final int LENGTH = 6;

    public final byte[] bytes;

    public UnitAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Reads twelve hex digits, with or without ':' or '-' between the bytes, for example
     * "E21512345678" or "E2:15:12:34:56:78". Null, empty or malformed text gives null.
     */
    public static UnitAddress parse(String text) {
        if (text == null) {
            return null;
        }
        String hex = text.replace(":", "").replace("-", "").trim();
        if (hex.length() != LENGTH * 2) {
            return null;
        }
        byte[] bytes = UiUtils.fromHex(hex);
        return bytes != null ? new UnitAddress(bytes) : null;
    }

    /**
     * Same as parse; a missing address gives null.
     */
    public static UnitAddress of(String text) {
        return parse(text);
    }

    /**
     * Twelve upper-case hex digits, the form written to the network file and read by parse.
     */
    public String toHex() {
        return UiUtils.toHex(this.bytes).toUpperCase(Locale.US);
    }

    /**
     * The form sent in cloud request URLs; the same as toHex.
     */
    public String toText() {
        return toHex();
    }

    /**
     * The form stored in device snapshots; the same as toHex, so UnitAddress.of reads it back.
     */
    public String format() {
        return toHex();
    }

    /**
     * The hex digits used as serial number; the same as toHex.
     */
    public String asString() {
        return toHex();
    }

    /**
     * Bytes separated by colons, for example "E2:15:12:34:56:78".
     */
    public String toDisplayString() {
        StringBuilder sb = new StringBuilder(LENGTH * 3);
        for (int i = 0; i < this.bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", this.bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Orders by the unsigned bytes, first byte first.
     */
    @Override
    public int compareTo(UnitAddress other) {
        int count = Math.min(this.bytes.length, other.bytes.length);
        for (int i = 0; i < count; i++) {
            int diff = (this.bytes[i] & 0xff) - (other.bytes[i] & 0xff);
            if (diff != 0) {
                return diff;
            }
        }
        return this.bytes.length - other.bytes.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnitAddress && Arrays.equals(this.bytes, ((UnitAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public String toString() {
        return toDisplayString();
    }
}
