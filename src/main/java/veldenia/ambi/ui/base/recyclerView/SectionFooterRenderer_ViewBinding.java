/*
 * Assigns the footer content TextView and the spacer view of a SectionFooterRenderer from the
 * inflated row by id, and clears both on unbind.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class SectionFooterRenderer_ViewBinding implements Unbinder {
  public SectionFooterRenderer target;

  public SectionFooterRenderer_ViewBinding(SectionFooterRenderer target, View source) {
    this.target = target;

    target.footerContent = Utils.castView(Utils.findRequiredView(source, R.id.section_footer_content, "field 'footerContent'"), R.id.section_footer_content, "field 'footerContent'", TextView.class);
    // The spacer field is a plain View, so it is only looked up and needs no cast.
    target.footerSpacer = Utils.findRequiredView(source, R.id.section_footer_spacer, "field 'footerSpacer'");
  }

  @Override
  public void unbind() {
    SectionFooterRenderer target = this.target;
    // Unbinding twice throws, because the target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.footerContent = null;
    target.footerSpacer = null;
  }
}
