package app.control;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats time stamps in milliseconds for logs and device properties.
 */
public final class TimeFormat {

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss"; 0 gives 1970-01-01 in the local zone.
     */
    public static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return format.format(new Date(millis));
    }
}
