/*
 * Fills the spacer and label fields of a SectionHeaderRenderer from the inflated row by id, and
 * sets both back to null on unbind.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class SectionHeaderRenderer_ViewBinding implements Unbinder {
  public SectionHeaderRenderer target;

  public SectionHeaderRenderer_ViewBinding(SectionHeaderRenderer target, View source) {
    this.target = target;

    target.headerSpacer = Utils.findRequiredView(source, R.id.section_header_spacer, "field 'headerSpacer'");
    // The label lookup throws unless the view with that id is a TextView.
    target.headerLabel = Utils.castView(Utils.findRequiredView(source, R.id.section_header_label, "field 'headerLabel'"), R.id.section_header_label, "field 'headerLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    SectionHeaderRenderer target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerSpacer = null;
    target.headerLabel = null;
  }
}
