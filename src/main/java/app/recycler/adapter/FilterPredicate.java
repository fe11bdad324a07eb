/*
 * Guava predicate that keeps an item when the adapter's TextMatcher accepts it for the stored
 * filter text; filterItems builds one per filter pass only after checking that the matcher is
 * non-null.
 */
package app.recycler.adapter;

import com.google.common.base.Predicate;

public final class FilterPredicate implements Predicate {
    public final BaseRendererAdapter adapter;
    public final String filterText;

    @Override
    public final boolean apply(Object item) {
        BaseRendererAdapter adapter = this.adapter;
        String filterText = this.filterText;
        return adapter.matcher.matches(item, filterText);
    }

    public FilterPredicate(BaseRendererAdapter adapter, String filterText) {
        this.adapter = adapter;
        this.filterText = filterText;
    }
}
