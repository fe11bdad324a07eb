package app.pages;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.google.common.base.Predicate;

/**
 * Filters results to return only those that have a non-empty SSID name.
 */
public final class SsidFilter implements Predicate {
    public static final SsidFilter INSTANCE = new SsidFilter();

    @Override
    public final boolean apply(Object o) {
        // Null entries and results whose SSID is null or empty both return false.
        ScanResult result2 = (ScanResult) o;
        return result2 != null && !TextUtils.isEmpty(result2.SSID);
    }
}
