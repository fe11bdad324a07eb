/*
 * Binds and releases the three view fields of IconHelpRenderer. The constructor looks up each id
 * in the inflated row and casts it, and unbind sets the fields back to null. Build one binding for
 * each inflated view, and call unbind only once.
 */
package veldenia.ambi.ui.help.renderer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class IconHelpRenderer_ViewBinding implements Unbinder {
  public IconHelpRenderer target;

  public IconHelpRenderer_ViewBinding(IconHelpRenderer target, View source) {
    this.target = target;

    // findRequiredView throws if the id is missing from source, and castView throws if the view
    // has another type, so a mismatched layout fails when the row is created rather than later in
    // bind.
    target.iconContainer =
        Utils.castView(
            Utils.findRequiredView(source, R.id.help_icon_container, "field 'iconContainer'"),
            R.id.help_icon_container,
            "field 'iconContainer'",
            FrameLayout.class);
    target.iconView =
        Utils.castView(
            Utils.findRequiredView(source, R.id.help_icon, "field 'iconView'"),
            R.id.help_icon,
            "field 'iconView'",
            ImageView.class);
    target.contentView =
        Utils.castView(
            Utils.findRequiredView(source, R.id.help_content, "field 'contentView'"),
            R.id.help_content,
            "field 'contentView'",
            TextView.class);
  }

  @Override
  public void unbind() {
    IconHelpRenderer target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.iconContainer = null;
    target.iconView = null;
    target.contentView = null;
  }
}
