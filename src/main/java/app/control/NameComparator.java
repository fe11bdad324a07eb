/*
 * Raw comparator that orders Unit objects by name, ignoring case, shared through one static
 * instance; any other object throws ClassCastException.
 */
package app.control;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    public static final NameComparator INSTANCE = new NameComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        Unit first = (Unit) o1;
        Unit second = (Unit) o2;
        return first.name().compareToIgnoreCase(second.name());
    }
}
