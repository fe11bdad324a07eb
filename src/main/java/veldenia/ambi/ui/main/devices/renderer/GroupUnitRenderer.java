/*
 * Renders a group tile that holds a nested grid of child tiles. onAttach builds a registry mapping
 * RootNode to ChildUnitRenderer, creates the adapter and sets it on groupGrid. bind then installs
 * a touch listener and hands the node's children to that adapter. Because onAttach uses groupGrid,
 * createView must run before it, and onAttach must run before bind, which uses unitAdapter.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

import app.recycler.ModelRendererAdapter;
import app.recycler.renderer.RendererRegistry;
import app.ui.devices.DeviceItem;
import app.ui.devices.node.DeviceNode;
import app.ui.devices.node.ParentNode;
import app.ui.devices.node.RootNode;
import app.ui.devices.touch.GroupUnitTouchListener;

import dagger.android.AndroidInjector;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupUnitRenderer extends UnitRenderer {

  @BindView(R.id.vertical_container)
  public ViewGroup verticalContainer;

  @BindView(R.id.unit_level)
  public ProgressBar unitLevel;

  @BindView(R.id.unit_label)
  public FontFitTextView unitLabel;

  @BindView(R.id.group_grid)
  public RecyclerView groupGrid;

  /**
   * Created in onAttach, and null until then.
   */
  public ModelRendererAdapter unitAdapter;

  @Override public View createView(LayoutInflater inflater, ViewGroup parent) {
    View unitView = inflater.inflate(R.layout.unit_group_item, parent, false);
    ButterKnife.bind(this, unitView);

    return unitView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Map descriptors = new LinkedHashMap();
    // Only RootNode is registered, so a child of any other class has no renderer in this grid.
    descriptors.put(RootNode.class, ChildUnitRenderer.class);
    RendererRegistry<DeviceNode> registry =
        new RendererRegistry(descriptors, null);
    unitAdapter = new ModelRendererAdapter(registry);
    // The adapter starts empty; its items arrive in bind.
    groupGrid.setAdapter(unitAdapter);
  }

  @Override public void bind(Object object) {
    ParentNode node = (ParentNode) object;
    DeviceItem item = node.item;
    // The touch listener covers the whole grid and is set only when the node has an item.
    if (item != null) {
      groupGrid.setOnTouchListener(new GroupUnitTouchListener(this, item));
    }
    // Replaces the adapter's items on each bind, so a reused tile shows the new node's children.
    unitAdapter.setItems(node.children);
  }

  @Override
  public void injectInto(AndroidInjector injector) {
    injector.inject(this);
  }
}
