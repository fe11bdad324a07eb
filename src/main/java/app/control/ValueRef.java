package app.control;

import app.util.UiUtils;

import java.util.Arrays;

/**
 * The state of a unit, or a stored mode or command payload: the raw bytes in which each control
 * of the fixture keeps its value at its own offset, plus the id of a fixed value (0 for none).
 * Serialized as hex text, "id:hex" when an id is set.
 */
public final class ValueRef {
    public int id;
    public final byte[] data;

    public ValueRef(int size) {
        this.data = new byte[Math.max(size, 0)];
    }

    public ValueRef(int id, byte[] data) {
        this.id = id;
        this.data = data != null ? data : new byte[0];
    }

    /**
     * Reads what serialize writes. Null, empty or malformed text gives null.
     */
    public static ValueRef parse(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        int id = 0;
        String hex = text;
        int colon = text.indexOf(':');
        if (colon >= 0) {
            try {
                id = Integer.parseInt(text.substring(0, colon));
            } catch (NumberFormatException e) {
                return null;
            }
            hex = text.substring(colon + 1);
        }
        byte[] bytes = UiUtils.fromHex(hex);
        return bytes != null ? new ValueRef(id, bytes) : null;
    }

    public String serialize() {
        String hex = UiUtils.toHex(this.data);
        return this.id != 0 ? this.id + ":" + hex : hex;
    }

    public int size() {
        return this.data.length;
    }

    /**
     * @return the unsigned byte at index, or 0 past the end
     */
    public int get(int index) {
        return index >= 0 && index < this.data.length ? this.data[index] & 0xff : 0;
    }

    /**
     * Writes past the end are ignored.
     */
    public void put(int index, byte value) {
        if (index >= 0 && index < this.data.length) {
            this.data[index] = value;
        }
    }

    public ValueRef copy() {
        return new ValueRef(this.id, this.data.clone());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValueRef)) {
            return false;
        }
        ValueRef other = (ValueRef) o;
        return this.id == other.id && Arrays.equals(this.data, other.data);
    }

    @Override
    public int hashCode() {
        return 31 * this.id + Arrays.hashCode(this.data);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
