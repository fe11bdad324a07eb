package app.control;

/**
 * Sharing type of a network. The ordinal is stored as "type", indexes R.array.networktypes and is
 * switched on by the network pages, so the order is fixed: 0 private, 1 closed, 2 protected, 3
 * open, 4 unknown, 5 demo. Closed through Open are the shared types.
 */
public enum NetworkType {
    NetworkTypePrivate,
    NetworkTypeClosed,
    NetworkTypeProtected,
    NetworkTypeOpen,
    NetworkTypeUnknown,
    NetworkTypeDemo;

    public static final NetworkType[] VALUES = values();

    /**
     * A missing (-1) or out-of-range value gives NetworkTypeUnknown.
     */
    public static NetworkType fromValue(int value) {
        if (value >= 0 && value < VALUES.length) {
            return VALUES[value];
        }
        return NetworkTypeUnknown;
    }

    /**
     * The type at entry index of R.array.networktypes, or null past the last type.
     */
    public static NetworkType fromIndex(int index) {
        if (index >= 0 && index < VALUES.length) {
            return VALUES[index];
        }
        return null;
    }
}
