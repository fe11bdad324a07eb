package app.dali.device;

/**
 * Values read from a gear's parameter bytes: the operating time, the lower and upper limits
 * (255/255 when unset) and a level in units of 1/64.
 */
public class ParameterHolder {
    public final OperatingTime operatingTime = new OperatingTime();
    public final Limits limits = new Limits();
    public final Level level = new Level();

    /** Operating time in seconds. */
    public static class OperatingTime {
        public int seconds;
    }

    public static class Limits {
        public int lower = 255;
        public int upper = 255;
    }

    public static class Level {
        public double value;
    }
}
