/*
 * Fills the image and level fields of ChildUnitRenderer from an inflated view and resolves its
 * padding dimension, after passing the renderer and context to the UnitRenderer binding. A missing
 * or wrongly typed view makes the constructor throw.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.sylvania.R;

public class ChildUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
  public ChildUnitRenderer target;

  public ChildUnitRenderer_ViewBinding(ChildUnitRenderer target, View source) {
    super(target, source.getContext());

    this.target = target;

    target.unitImage =
        Utils.castView(
            Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"),
            R.id.unit_image,
            "field 'unitImage'",
            RoundedImageView.class);
    target.unitLevel =
        Utils.castView(
            Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"),
            R.id.unit_level,
            "field 'unitLevel'",
            ProgressBar.class);
    // getDimensionPixelSize rounds the dimension to whole pixels, giving at least 1 for any
    // nonzero size.
    target.childUnitPadding = source.getContext().getResources().getDimensionPixelSize(R.dimen.padding_child_unit_item);
  }

  @Override
  public void unbind() {
    ChildUnitRenderer target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Only the view references are cleared; the padding int keeps its value.
    target.unitImage = null;
    target.unitLevel = null;
  }
}
