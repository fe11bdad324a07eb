package app.util;

/**
 * The string building that the release build had moved into one place: start a builder, append
 * and log, concatenate, log an error.
 */
public final class ErrorLog {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * @return a builder holding the five parts in order, e.g. ("MB", 3, " data on A", 12, ": ")
     */
    public static StringBuilder newBuilder(Object a, Object b, Object c, Object d, Object e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    public static String appendAndBuild(StringBuilder builder, Object value) {
        return builder.append(value).toString();
    }

    public static String appendAndBuild(StringBuilder builder, Object value, Object tail) {
        return builder.append(value).append(tail).toString();
    }

    /**
     * Appends value and writes the whole text with {@link Log2#log}.
     */
    public static void appendAndLog(StringBuilder builder, Object value) {
        Log2.log(builder.append(value).toString());
    }

    public static String concat(Object a, Object b) {
        return String.valueOf(a) + b;
    }

    public static String concat(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    /**
     * Logs message followed by the exception's text, with the stack trace of cause.
     */
    public static void logError(String message, Throwable exception, Throwable cause) {
        Log2.error(message + exception, cause);
    }

    /**
     * @return value * multiplier / divisor (integer division) plus add; callers pass 1 as add to
     *     round a non-zero value up, so 254 * 100 / 256 + 1 gives 100
     */
    public static int scale(int value, int multiplier, int divisor, int add) {
        return value * multiplier / divisor + add;
    }
}
