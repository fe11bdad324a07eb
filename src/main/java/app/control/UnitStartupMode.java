/*
 * Unit startup modes, with ALL_VALUES caching values(); UnitStartupModeCount is the last constant.
 */
package app.control;

public enum UnitStartupMode {
    UnitStartupModeDefault, UnitStartupModeLast, UnitStartupModeCount;

    public static final UnitStartupMode[] ALL_VALUES = UnitStartupMode.values();
}
