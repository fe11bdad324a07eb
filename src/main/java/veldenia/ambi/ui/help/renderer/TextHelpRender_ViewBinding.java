/*
 * Looks up the label and content TextViews in the inflated row, assigns them to the renderer, and
 * clears them again on unbind. If either view is missing or has the wrong type, the constructor
 * throws.
 */
package veldenia.ambi.ui.help.renderer;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class TextHelpRender_ViewBinding implements Unbinder {
  public TextHelpRender target;

  public TextHelpRender_ViewBinding(TextHelpRender target, View source) {
    this.target = target;

    target.labelView =
        Utils.castView(
            Utils.findRequiredView(source, R.id.help_label, "field 'labelView'"),
            R.id.help_label,
            "field 'labelView'",
            TextView.class);
    target.contentView =
        Utils.castView(
            Utils.findRequiredView(source, R.id.help_content, "field 'contentView'"),
            R.id.help_content,
            "field 'contentView'",
            TextView.class);
  }

  @Override
  public void unbind() {
    TextHelpRender target = this.target;
    // Because target is already null after the first unbind, a second call throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // target is cleared before the fields, so the binding counts as spent even while the
    // renderer's fields are being reset.
    this.target = null;

    target.labelView = null;
    target.contentView = null;
  }
}
