package app.control;

import java.util.Comparator;

/**
 * Orders units by their position in the network, then by unit id.
 */
public final class UnitOrder implements Comparator<Unit> {
    public static final UnitOrder COMPARATOR = new UnitOrder();

    @Override
    public int compare(Unit first, Unit second) {
        if (first.position != second.position) {
            return Integer.compare(first.position, second.position);
        }
        return Integer.compare(first.deviceId, second.deviceId);
    }
}
