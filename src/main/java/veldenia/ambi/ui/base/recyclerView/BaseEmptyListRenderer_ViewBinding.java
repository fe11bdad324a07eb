/*
 * Wires and releases the three placeholder views of a BaseEmptyListRenderer. The constructor looks
 * up each view by id in the inflated source view and casts it into the matching field, and unbind
 * clears those fields again.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class BaseEmptyListRenderer_ViewBinding implements Unbinder {
  public BaseEmptyListRenderer target;

  public BaseEmptyListRenderer_ViewBinding(BaseEmptyListRenderer target, View source) {
    this.target = target;

    // findRequiredView throws if an id is missing, and castView throws if the view has another
    // type, so a layout mismatch fails as soon as the row is bound.
    target.iconView = Utils.castView(Utils.findRequiredView(source, R.id.empty_list_icon, "field 'iconView'"), R.id.empty_list_icon, "field 'iconView'", ImageView.class);
    target.labelView = Utils.castView(Utils.findRequiredView(source, R.id.empty_list_label, "field 'labelView'"), R.id.empty_list_label, "field 'labelView'", TextView.class);
    target.actionView = Utils.castView(Utils.findRequiredView(source, R.id.empty_list_action, "field 'actionView'"), R.id.empty_list_action, "field 'actionView'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseEmptyListRenderer target = this.target;
    // A second call throws, because the first call already dropped the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iconView = null;
    target.labelView = null;
    target.actionView = null;
  }
}
