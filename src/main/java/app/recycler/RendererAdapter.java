/*
 * Raw-typed adapter that requires an initial item list and has no text matcher.
 */
package app.recycler;

import java.util.List;

import app.recycler.adapter.BaseRendererAdapter;
import app.recycler.renderer.RendererRegistry;

public class RendererAdapter extends BaseRendererAdapter {

    public RendererAdapter(RendererRegistry<?> renderers, List<?> items) {
        super(renderers, null, items);
    }
}
