/*
 * Holds the ordered mapping from model classes to renderer classes, plus a constructor cache
 * filled by BaseRendererAdapter; a model class's view type is its position in this order.
 */
package app.recycler.renderer;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

public class RendererRegistry<T> {

    public final Map<Class<?>, Constructor<? extends Renderer<? extends T>>> constructorCache = new LinkedHashMap<>();
    public final Map<Class<? extends T>, Class<? extends Renderer<? extends T>>> renderers;

    public RendererRegistry(Map<Class<? extends T>, Class<? extends Renderer<? extends T>>> renderers,
                             BuilderOptions options) {
        // Copied into a LinkedHashMap that keeps the caller's iteration order, which fixes the
        // view-type numbering.
        this.renderers = new LinkedHashMap<>(renderers);
    }

    public int getViewType(final Class<?> modelClass) {

        int index = 0, result = -1;

        for (final Class<?> clazz : renderers.keySet()) {

            // Linear scan by exact class equality; e.g. keys A, B and class B give 1, while an
            // unregistered class reaches the throw below.
            if (clazz != null && clazz.equals(modelClass)) {
                result = index;
                break;
            }

            index++;
        }

        if (result == -1) {
            throw new IllegalStateException("Unable to find view type for class " + modelClass);
        }

        return result;
    }
}
