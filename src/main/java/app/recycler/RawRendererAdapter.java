/*
 * Raw-typed adapter over any model type, without a matcher, created either empty or with a given
 * list.
 */
package app.recycler;

import java.util.Collections;
import java.util.List;

import app.recycler.adapter.BaseRendererAdapter;
import app.recycler.renderer.RendererRegistry;

public class RawRendererAdapter extends BaseRendererAdapter {
    public RawRendererAdapter(RendererRegistry<?> renderers) {
        super(renderers, null, Collections.emptyList());
    }

    public RawRendererAdapter(RendererRegistry<?> renderers, List<?> items) {
        super(renderers, null, items);
    }
}
