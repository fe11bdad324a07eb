package app.control;

/**
 * Radio mode of a network. The ordinal is stored as "mode" and written to the units. Numbers
 * without a constant load as NetworkModeUnused, whose value then keeps the raw number.
 */
public enum NetworkMode {
    NetworkModeUnused,
    NetworkMode1M,
    NetworkMode2M;

    public static final NetworkMode[] VALUES = values();

    /**
     * The stored number; the ordinal unless a load put an unknown number here.
     */
    public int value;

    NetworkMode() {
        this.value = ordinal();
    }
}
