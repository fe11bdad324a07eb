/*
 * Binds eight views of the unit layout into a SingleUnitRenderer. The base binding first fills
 * resource values from the view's context, then each field is looked up by id and cast to its
 * declared class. Unbind releases them in the same order.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

public class SingleUnitRenderer_ViewBinding extends UnitRenderer_ViewBinding {
  public SingleUnitRenderer target;

  public SingleUnitRenderer_ViewBinding(SingleUnitRenderer target, View source) {
    super(target, source.getContext());

    this.target = target;

    // Every lookup is required: if an id is missing in source or the found view has another class,
    // an IllegalStateException naming the field is thrown and binding stops at that field.
    target.verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
    target.unitImage = Utils.castView(Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"), R.id.unit_image, "field 'unitImage'", RoundedImageView.class);
    target.infoBanner = Utils.castView(Utils.findRequiredView(source, R.id.unit_activation, "field 'infoBanner'"), R.id.unit_activation, "field 'infoBanner'", TextView.class);
    target.automationIcon = Utils.castView(Utils.findRequiredView(source, R.id.unit_automation, "field 'automationIcon'"), R.id.unit_automation, "field 'automationIcon'", ImageView.class);
    target.deleteButton = Utils.castView(Utils.findRequiredView(source, R.id.unit_delete, "field 'deleteButton'"), R.id.unit_delete, "field 'deleteButton'", ImageView.class);
    target.dotContainer = Utils.castView(Utils.findRequiredView(source, R.id.unit_dots, "field 'dotContainer'"), R.id.unit_dots, "field 'dotContainer'", LinearLayout.class);
    target.unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
    target.unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
  }

  @Override
  public void unbind() {
    // Copying target to a local, checking it and nulling this.target first means unbind works only
    // once; a second call throws IllegalStateException.
    SingleUnitRenderer target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Setting the fields to null drops the renderer's references to the views.
    target.verticalContainer = null;
    target.unitImage = null;
    target.infoBanner = null;
    target.automationIcon = null;
    target.deleteButton = null;
    target.dotContainer = null;
    target.unitLevel = null;
    target.unitLabel = null;
  }
}
