/*
 * Looks up the row's two text views by id in the inflated view and stores them in the renderer's
 * public fields; unbind nulls them again. findRequiredView fails at bind time if the layout lacks
 * either id.
 */
package veldenia.ambi.ui.main.more.gateway;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import veldenia.sylvania.R;

public class GatewayRenderer_ViewBinding implements Unbinder {
  public GatewayRenderer target;

  public GatewayRenderer_ViewBinding(GatewayRenderer target, View source) {
    this.target = target;

    target.m_label = Utils.castView(Utils.findRequiredView(source, R.id.setting_label, "field 'm_label'"), R.id.setting_label, "field 'm_label'", TextView.class);
    target.m_value = Utils.castView(Utils.findRequiredView(source, R.id.setting_value, "field 'm_value'"), R.id.setting_value, "field 'm_value'", TextView.class);
  }


  @Override
  public void unbind() {
    GatewayRenderer target = this.target;
    // A second unbind throws, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_label = null;
    target.m_value = null;
  }
}
