package app.pages;

import app.control.Unit;
import com.google.common.base.Predicate;

/**
 * Singleton predicate that passes a Unit only when getOrCreateDevice returns non-null.
 */
public final class NotNullPredicate implements Predicate {

    public static final NotNullPredicate INSTANCE = new NotNullPredicate();

    @Override
    public boolean apply(final Object object) {
        final int kindFilter = GatewayListFragment2.kindFilter;
        // A null or a non-Unit argument throws instead of returning false.
        return ((Unit) object).getOrCreateDevice() != null;
    }
}
