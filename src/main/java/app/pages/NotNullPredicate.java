package app.pages;

import app.control.LightUnit;
import com.google.common.base.Predicate;

/**
 * Singleton predicate that passes a LightUnit only when getOrCreateDevice returns non-null.
 */
public final class NotNullPredicate implements Predicate {

    public static final NotNullPredicate INSTANCE = new NotNullPredicate();

    @Override
    public boolean apply(final Object object) {
        final int kindFilter = GatewayListFragment2.kindFilter;
        // A null or a non-LightUnit argument throws instead of returning false.
        return ((LightUnit) object).getOrCreateDevice() != null;
    }
}
