/*
 * Compares by the sign of right minus left quality. For 0.8 against 0.5 the difference is -0.3,
 * which returns -1 and puts 0.8 first. Equal values return 0, and non-Device arguments fail the
 * cast.
 */
package app.pages;

import java.util.Comparator;

import app.core.bluetooth.Device;

// Orders devices by signal quality, strongest first.
public final class ValueComparator implements Comparator {
    public static final ValueComparator INSTANCE = new ValueComparator();

    @Override
    public final int compare(Object first, Object second) {
        Device left = (Device) first;
        Device right = (Device) second;
        float diff = right.getSignalQuality() - left.getSignalQuality();
        return diff < 0.0F ? -1 : (diff > 0.0F ? 1 : 0);
    }
}
