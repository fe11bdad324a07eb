package app.util;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag. Plain, debug and verbose lines are
 * written only while {@link #enabled} is set (the feedback page's "#log" command flips it); info
 * lines and errors are always written.
 */
public final class Log2 {

    public static final String TAG = "Sylvania";

    /** Switches the plain, debug and verbose lines on. */
    public static boolean enabled;

    /** Switches on extra checks and reports that cost time, such as connection timings. */
    public static boolean debugEnabled;

    public static void log(String message) {
        if (enabled) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void verbose(String message) {
        if (enabled) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * The message usually ends with the throwable's text; the stack trace follows it. A null
     * throwable logs the message alone.
     */
    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
