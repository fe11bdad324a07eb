/*
 * Fills a NearbyUniRenderer's five view fields from an inflated layout after the base binding has
 * set its resource values. Unbind clears them, so the renderer stops referencing the views.
 */
package veldenia.ambi.ui.main.devices.renderer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.util.FontFitTextView;
import veldenia.sylvania.R;

public class NearbyUniRenderer_ViewBinding extends UnitRenderer_ViewBinding {
  public NearbyUniRenderer target;

  public NearbyUniRenderer_ViewBinding(NearbyUniRenderer target, View source) {
    super(target, source.getContext());

    this.target = target;

    // A missing id or a view of another class makes each of these lookups throw an
    // IllegalStateException naming the field, so the layout must contain all five views with
    // matching classes.
    target.verticalContainer = Utils.castView(Utils.findRequiredView(source, R.id.vertical_container, "field 'verticalContainer'"), R.id.vertical_container, "field 'verticalContainer'", ViewGroup.class);
    target.unitImage = Utils.castView(Utils.findRequiredView(source, R.id.unit_image, "field 'unitImage'"), R.id.unit_image, "field 'unitImage'", RoundedImageView.class);
    target.nearbyCount = Utils.castView(Utils.findRequiredView(source, R.id.near_count, "field 'nearbyCount'"), R.id.near_count, "field 'nearbyCount'", TextView.class);
    target.unitLevel = Utils.castView(Utils.findRequiredView(source, R.id.unit_level, "field 'unitLevel'"), R.id.unit_level, "field 'unitLevel'", ProgressBar.class);
    target.unitLabel = Utils.castView(Utils.findRequiredView(source, R.id.unit_label, "field 'unitLabel'"), R.id.unit_label, "field 'unitLabel'", FontFitTextView.class);
  }

  @Override
  public void unbind() {
    NearbyUniRenderer target = this.target;
    // A second unbind finds target already null and throws; because target is cleared before the
    // fields, this check trips on any repeat call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.verticalContainer = null;
    target.unitImage = null;
    target.nearbyCount = null;
    target.unitLevel = null;
    target.unitLabel = null;
  }
}
