/*
 * Adapter fixed to DeviceNode items and built with no text matcher, so filtering always yields the
 * full list; the one-argument constructor starts from an empty list.
 */
package app.recycler;

import java.util.Collections;
import java.util.List;

import app.recycler.adapter.BaseRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.ui.devices.node.DeviceNode;

public class ModelRendererAdapter extends BaseRendererAdapter<DeviceNode> {

    public ModelRendererAdapter(RendererRegistry<DeviceNode> renderers) {
        super(renderers, null, Collections.emptyList());
    }

    public ModelRendererAdapter(RendererRegistry<DeviceNode> renderers, List<DeviceNode> items) {
        super(renderers, null, items);
    }
}
