/*
 * Maps each item's runtime class to a Renderer class through a RendererRegistry, creates renderers
 * by reflection and lets each one bind its item. getItemViewType asks the registry for the class's
 * index, and onCreateViewHolder walks the registry's ordered key set back to that index to find
 * the renderer class. The full list and a filtered copy are kept, and an Android Filter replaces
 * the filtered copy using an optional TextMatcher. A placeholder, when set, is shown alone while
 * the full list is empty.
 */
package app.recycler.adapter;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.FluentIterable;

import app.recycler.renderer.Renderer;
import app.recycler.renderer.RendererRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"unchecked", "Guava"})
public class BaseRendererAdapter<T> extends RecyclerView.Adapter<RendererViewHolder> implements Filterable {
    public final RendererRegistry<T> renderers;
    public final TextMatcher<T> matcher;

    // Full source list; filtering reads from it, and the placeholder check tests its size, not the
    // filtered list's.
    public List<T> items;
    // Positions index into this list; it starts as a copy of items and is replaced by setItems or
    // publishResults.
    public List<T> filteredItems;

    public T placeholder;

    public BaseRendererAdapter(RendererRegistry<T> renderers, TextMatcher<T> matcher, List<T> items) {
        this.renderers = renderers;
        this.matcher = matcher;
        this.items = items;
        this.filteredItems = new ArrayList<>(items);
        // IDs come from getItemId, which uses each item's hashCode, so an item's hash must stay
        // fixed while it is shown.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        // Gives 1 when a placeholder is set and items is empty, otherwise the filtered size; e.g.
        // no placeholder and 5 filtered items gives 5.
        return (placeholder != null && items.size() == 0 ? 1 : 0) == 0 ? filteredItems.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The exact runtime class is looked up, so an item whose class is not itself registered
        // makes the registry throw.
        final Class<?> itemClass = getItem(position).getClass();
        return renderers.getViewType(itemClass);
    }

    @Override
    public void onBindViewHolder(RendererViewHolder holder, int position) {
        holder.renderer.bind(getItem(position));
    }

    @Override
    public RendererViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final RendererRegistry<T> registry = this.renderers;
        if (viewType < 0 || viewType >= registry.renderers.size()) {
            throw new IndexOutOfBoundsException("Unable to find renderer for view type " + viewType);
        }

        // The view type is the index of the model class in the registry's insertion order.
        final Map<Class<? extends T>, Class<? extends Renderer<? extends T>>> rendererClasses = registry.renderers;
        final Iterable<Class<? extends T>> modelClasses = rendererClasses.keySet();
        Objects.requireNonNull(modelClasses);
        final Class<? extends T> modelClass;
        // A LinkedHashMap key set is not a List, so the iterator branch normally runs: with keys A
        // then B, view type 1 skips A and returns B.
        if (modelClasses instanceof List) {
            modelClass = ((List<Class<? extends T>>) modelClasses).get(viewType);
        } else {
            final Iterator<Class<? extends T>> iterator = modelClasses.iterator();
            if (viewType < 0) {
                throw new IndexOutOfBoundsException("position (" + viewType + ") must not be negative");
            }
            Objects.requireNonNull(iterator);
            if (viewType < 0) {
                throw new IllegalArgumentException("numberToAdvance must be nonnegative");
            }
            int skipped;
            for (skipped = 0; skipped < viewType && iterator.hasNext(); skipped++) {
                iterator.next();
            }
            if (!iterator.hasNext()) {
                throw new IndexOutOfBoundsException("position (" + viewType
                    + ") must be less than the number of elements that remained (" + skipped + ")");
            }
            modelClass = iterator.next();
        }

        final Class<? extends Renderer<? extends T>> rendererClass = rendererClasses.get(modelClass);
        Constructor<? extends Renderer<? extends T>> constructor;
        // Constructors are cached per renderer class in the registry, so the reflective lookup
        // runs once per class across all adapters sharing it.
        if (registry.constructorCache.containsKey(rendererClass)) {
            constructor = registry.constructorCache.get(rendererClass);
        } else {
            final String name = rendererClass.getName();
            try {
                // getConstructor finds only a public no-argument constructor; a renderer class
                // without one fails here.
                constructor = rendererClass.getConstructor();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Unable to find renderer constructor for " + name, e);
            }
            registry.constructorCache.put(rendererClass, constructor);
        }

        final Renderer renderer;
        try {
            // Every view holder gets its own new renderer instance.
            renderer = constructor.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException("Unable to invoke " + constructor, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to create renderer instance.", e);
        }
        return new RendererViewHolder(parent, renderer);
    }

    public T getItem(int position) {

        // The placeholder ignores position, matching the count of 1 from getItemCount.
        if (placeholder != null && items.size() == 0) {
            return placeholder;
        }

        return filteredItems.get(position);
    }

    public void setItems(List<T> items) {

        if (items == null) {
            throw new IllegalArgumentException("The collection configured can't be null");
        }

        // The caller's list is stored by reference while filteredItems becomes a copy, so later
        // changes to the list appear only after another setItems or filter pass.
        this.items = items;

        if (TextUtils.isEmpty(null)) {
            this.filteredItems = new ArrayList<>(this.items);
        } else {
            this.filteredItems = filterItems(null);
        }
        
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        final T item = getItem(position);
        // Items with equal hash codes share an ID.
        return item.hashCode();
    }

    public final List<T> filterItems(final String constraint) {

        // Without a matcher or constraint, the items list itself is returned, so filteredItems can
        // end up being the same list as items.
        if (matcher == null || TextUtils.isEmpty(constraint)) {
            return items;
        } else {
            return new ArrayList<>(FluentIterable.from(items).filter(new FilterPredicate(this, constraint)).toList());
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(final CharSequence constraint) {
                final FilterResults results = new FilterResults();
                results.values = filterItems(constraint != null ? constraint.toString() : null);
                return results;
            }

            @Override
            public void publishResults(final CharSequence constraint, final FilterResults results) {
                filteredItems = (List<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    // Called only for non-empty constraints, and only when a matcher was supplied.
    public interface TextMatcher<T> {
        boolean matches(T item, String text);
    }
}
