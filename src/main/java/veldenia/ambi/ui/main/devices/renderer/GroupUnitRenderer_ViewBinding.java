/*
 * Connects a GroupUnitRenderer to the views of an inflated layout. The constructor first lets the
 * base binding fill the resource-backed fields, then looks up four views by id and stores them in
 * the renderer's public fields. Unbind later clears those fields again.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

public class GroupUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
  public GroupUnitRenderer target;

  public GroupUnitRenderer_ViewBinding(GroupUnitRenderer target, View source) {
    super(target, source.getContext());

    this.target = target;

    // Each lookup throws an IllegalStateException naming the field if the id is absent from source
    // or the view is not of the requested class, so the layout must hold all four views.
    target.verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
    target.groupGrid = Utils.castView(Utils.findRequiredView(source, R.id.group_grid, "field 'groupGrid'"), R.id.group_grid, "field 'groupGrid'", RecyclerView.class);
    target.unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
    target.unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
  }

  @Override
  public void unbind() {
    GroupUnitRenderer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.verticalContainer = null;
    target.groupGrid = null;
    target.unitLevel = null;
    target.unitLabel = null;
  }
}
