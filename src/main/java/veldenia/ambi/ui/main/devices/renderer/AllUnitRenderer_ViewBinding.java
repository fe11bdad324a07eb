/*
 * Binds the four view fields of AllUnitRenderer from an inflated unit_item view, after passing the
 * renderer and the view's context to the UnitRenderer binding. unbind sets the four fields back to
 * null once, and a second call throws.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.internal.Utils;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

public class AllUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {

  public AllUnitRenderer target;

  public AllUnitRenderer_ViewBinding(AllUnitRenderer target, View source) {
    // The parent binding receives only the context, not the view.
    super(target, source.getContext());

    this.target = target;

    // Each lookup throws if its id is absent or the view has another type, so the layout must
    // contain all four ids with matching types.
    target.verticalContainer =
        Utils.castView(
            Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"),
            R.id.vertical_container,
            "field 'verticalContainer'",
            ViewGroup.class);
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
    target.unitLabel =
        Utils.castView(
            Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"),
            R.id.unit_label,
            "field 'unitLabel'",
            FontFitTextView.class);
  }

  @Override
  public void unbind() {
    AllUnitRenderer target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Only this class's fields are cleared here; no parent unbind is called from this method.
    target.verticalContainer = null;
    target.unitImage = null;
    target.unitLevel = null;
    target.unitLabel = null;
  }
}
