/*
 * Binds the icon ImageView and the label TextView of a SectionHeaderWithIconRenderer by id from
 * the inflated row, and sets both fields to null on unbind.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class SectionHeaderWithIconRenderer_ViewBinding implements Unbinder {
  public SectionHeaderWithIconRenderer target;

  public SectionHeaderWithIconRenderer_ViewBinding(SectionHeaderWithIconRenderer target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view is not of the expected type, so a layout
    // mismatch fails when createView binds the row.
    target.headerIcon = Utils.castView(Utils.findRequiredView(source, R.id.section_header_icon, "field 'headerIcon'"), R.id.section_header_icon, "field 'headerIcon'", ImageView.class);
    target.headerLabel = Utils.castView(Utils.findRequiredView(source, R.id.section_header_label, "field 'headerLabel'"), R.id.section_header_label, "field 'headerLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    SectionHeaderWithIconRenderer target = this.target;
    // A repeated unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerIcon = null;
    target.headerLabel = null;
  }
}
