/*
 * Shows the current network's devices in a flexbox grid that supports dragging. onViewCreated
 * registers one renderer class per node class and wires the list to a ModelRendererAdapter and to
 * an ItemTouchHelper built from DeviceRootFactory. It then loads the nodes that createNodes
 * derives from dependency.network. The dependency comes through the constructor, while the view
 * fields are set only in onViewCreated, so they are null before the view exists.
 */
package veldenia.ambi.ui.main.devices.view;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import veldenia.ambi.ui.base.fragment.CasaFragmentV2;
import veldenia.ambi.ui.main.devices.renderer.AllUnitRenderer;
import veldenia.ambi.ui.main.devices.renderer.EmptyViewRenderer;
import veldenia.ambi.ui.main.devices.renderer.NearbyUniRenderer;
import veldenia.ambi.ui.main.devices.renderer.SingleUnitRenderer;
import veldenia.sylvania.R;

import app.control.Network2;
import app.control.Unit;
import app.core.DeviceRootDependency;
import app.devices.touch.DeviceRootFactory;
import app.devices.touch.DeviceRootViewModel;
import app.devices.touch.ItemDragStarter;
import app.pages.ViewMode;
import app.recycler.ModelRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.ui.devices.DeviceItem;
import app.ui.devices.node.DeviceNode;
import app.ui.devices.node.EmptyNode;
import app.ui.devices.node.GroupNode;
import app.ui.devices.node.RootNode;
import app.ui.devices.node.UnitNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of the network's devices: the "all lamps" cell, the nearby units cell and one cell per
 * unit, or the empty note for a network without units. Outside the normal view mode a touch on a
 * cell starts dragging it (ItemDragStarter with this fragment's itemTouchHelper).
 */
public class DeviceRootFragment extends CasaFragmentV2<DeviceRootViewModel> {
    /**
     * Holds the network the grid is built from; createNodes reads its network field each time it
     * runs.
     */
    public final DeviceRootDependency dependency;
    public ViewMode viewMode = ViewMode.UnitViewModeNormal;
    public ItemTouchHelper itemTouchHelper;
    public RecyclerView deviceList;
    public ModelRendererAdapter adapter;

    public DeviceRootFragment(DeviceRootDependency dependency) {
        this.dependency = dependency;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_device_root;
    }

    @Override
    public DeviceRootViewModel createViewModel() {
        return new ViewModelProvider(this).get(DeviceRootViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Maps each node class to the renderer class that draws it; the LinkedHashMap keeps the
        // four pairs in the order they are put.
        Map descriptors = new LinkedHashMap();
        descriptors.put(EmptyNode.class, EmptyViewRenderer.class);
        descriptors.put(GroupNode.class, AllUnitRenderer.class);
        descriptors.put(UnitNode.class, NearbyUniRenderer.class);
        descriptors.put(RootNode.class, SingleUnitRenderer.class);
        adapter = new ModelRendererAdapter(new RendererRegistry<>(descriptors, null));

        deviceList = view.findViewById(R.id.device_root_list);
        // The unit renderers size their cells through FlexboxLayoutManager's layout params.
        deviceList.setLayoutManager(new FlexboxLayoutManager(view.getContext()));
        deviceList.setAdapter(adapter);
        // The touch callback is created with this fragment, and attaching the helper to deviceList
        // lets it track drags on the list's cells.
        itemTouchHelper = new ItemTouchHelper(new DeviceRootFactory(this));
        itemTouchHelper.attachToRecyclerView(deviceList);
        // Items are set last, after the adapter and layout manager are in place, so the first
        // layout already has its renderers.
        adapter.setItems(createNodes());
    }

    /**
     * Every node shares one drag starter for this fragment.
     */
    public List<DeviceNode> createNodes() {
        List<DeviceNode> nodes = new ArrayList<>();
        Network2 network = dependency.network;
        // A missing network is treated like a network without units, so both cases end in the
        // single EmptyNode.
        List<Unit> units = network != null ? network.getUnits() : Collections.emptyList();
        if (units.isEmpty()) {
            nodes.add(new EmptyNode());
            return nodes;
        }
        // Built only when there are units. For example, three units give five nodes: the
        // GroupNode, the UnitNode and three RootNodes, in that order.
        DeviceItem item = new ItemDragStarter(this);
        nodes.add(new GroupNode(item));
        nodes.add(new UnitNode(item));
        for (int i = 0; i < units.size(); i++) {
            nodes.add(new RootNode(item));
        }
        return nodes;
    }
}
