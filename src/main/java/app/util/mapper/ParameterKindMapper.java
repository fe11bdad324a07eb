package app.util.mapper;

/**
 * Enum values that the app keeps as plain ints count from 1 (0 stands for no value). This gives
 * the position of such a value, counted from 0, for switches and for names built from it
 * ("enocean_switch_style" + ordinal(style)).
 */
public final class ParameterKindMapper {

    /**
     * @return value - 1, e.g. 1 gives 0 and 4 gives 3
     */
    public static int ordinal(int value) {
        return value - 1;
    }
}
