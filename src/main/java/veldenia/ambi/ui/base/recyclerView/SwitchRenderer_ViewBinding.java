/*
 * Looks up the label TextView and the ToggleButton of a SwitchRenderer by id in the inflated row
 * and assigns them; unbind clears both fields.
 */
package veldenia.ambi.ui.base.recyclerView;

import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class SwitchRenderer_ViewBinding implements Unbinder {
  public SwitchRenderer target;

  public SwitchRenderer_ViewBinding(SwitchRenderer target, View source) {
    this.target = target;

    target.m_label = Utils.castView(Utils.findRequiredView(source, R.id.switch_label, "field 'm_label'"), R.id.switch_label, "field 'm_label'", TextView.class);
    // The view must be a ToggleButton in the layout, or the cast check throws.
    target.m_button = Utils.castView(Utils.findRequiredView(source, R.id.switch_button, "field 'm_button'"), R.id.switch_button, "field 'm_button'", ToggleButton.class);
  }

  @Override
  public void unbind() {
    SwitchRenderer target = this.target;
    // unbind works once; any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_label = null;
    target.m_button = null;
  }
}
